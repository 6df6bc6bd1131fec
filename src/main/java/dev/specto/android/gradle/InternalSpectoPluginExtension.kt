/*
 * Internal settings: an optional endpoint override and one stored per-variant action, which a
 * later variantConfiguration call replaces. Each VariantConfiguration starts with no API key, in
 * PRODUCTION.
 */
package dev.specto.android.gradle

import org.gradle.api.Action

open class InternalSpectoPluginExtension {
    var endpointOverride: String? = null
    var variantConfigurationAction: Action<VariantConfiguration>? = null

    fun variantConfiguration(action: Action<VariantConfiguration>) {
        variantConfigurationAction = action
    }

    enum class Environment { DEVELOPMENT, PRODUCTION }

    class VariantConfiguration(val name: String) {
        var apiKey: String? = null
        var environment: Environment = Environment.PRODUCTION
    }
}
