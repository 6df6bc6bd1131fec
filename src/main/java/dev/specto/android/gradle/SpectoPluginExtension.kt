/*
 * Public plugin settings: on by default, errors not fatal by default, and at most one variant
 * filter action, with each VariantFilter starting enabled.
 */
package dev.specto.android.gradle

import org.gradle.api.Action

open class SpectoPluginExtension {
    var enabled: Boolean = true
    var failOnErrors: Boolean = false
    var variantFilterAction: Action<VariantFilter>? = null

    fun variantFilter(action: Action<VariantFilter>) {
        variantFilterAction = action
    }

    class VariantFilter(val name: String) {
        var enabled: Boolean = true
    }
}
