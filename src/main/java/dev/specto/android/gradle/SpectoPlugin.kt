/*
 * Adds Specto build steps to an Android application project: it registers the public "specto"
 * extension and an internal one, then works only after the build script has been evaluated. If the
 * plugin is enabled, it picks an upload endpoint and walks every application variant that the
 * user's variant filter accepts. For each output of such a variant, it registers tasks that write
 * the API key, environment and build ID into the manifest, plus an upload task. Expectation
 * failures either stop the build or are only logged, depending on `failOnErrors`.
 */
package dev.specto.android.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import com.android.build.gradle.internal.tasks.factory.dependsOn
import dev.specto.android.gradle.InternalSpectoPluginExtension.Environment
import dev.specto.android.gradle.InternalSpectoPluginExtension.VariantConfiguration
import dev.specto.android.gradle.SpectoPluginExtension.VariantFilter
import dev.specto.android.gradle.ext.upperCamelCaseName
import dev.specto.belay.ContinueExpectationHandler
import dev.specto.belay.ExpectationException
import dev.specto.belay.Return
import dev.specto.belay.isNotNull
import java.util.UUID
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.findByType
import org.gradle.kotlin.dsl.register

class SpectoPlugin : Plugin<Project> {

    companion object {
        const val PRODUCTION_ENDPOINT = "https://users.profiling.example"
        const val DEVELOPMENT_ENDPOINT = "https://users.dev.profiling.example"

        /**
         * When the project has this property, its value replaces both built-in endpoints for every
         * variant.
         */
        const val ENDPOINT_OVERRIDE_PROPERTY = "specto.endpointOverride"
    }

    override fun apply(project: Project): Unit = with(project) {
        val extension = extensions.create<SpectoPluginExtension>("specto")
        // internal counterpart of the public plugin extension; it also holds the endpoint override read from a
        // gradle property
        val internalExtension = extensions.create<InternalSpectoPluginExtension>("internalSpecto")

        // Deferred to after evaluation so the values the build script assigns to the extensions
        // are visible; read at apply time they would still hold their defaults.
        afterEvaluate inner@{
            if (!extension.enabled) return@inner
            // Installed before the `expect` block so that a failed check inside it, such as a
            // missing `AppExtension`, goes to this handler.
            initErrorHandling(this, extension.failOnErrors)
            expect(Return) {
                val appExtension = isNotNull(extensions.findByType<AppExtension>(),
                    "The Specto plugin can only be applied to projects that apply the " +
                            "\"com.android.application\" plugin")

                if (hasProperty(ENDPOINT_OVERRIDE_PROPERTY)) {
                    internalExtension.endpointOverride =
                        findProperty(ENDPOINT_OVERRIDE_PROPERTY) as String
                }

                // `all` runs the action for variants that already exist and for any added later.
                appExtension.applicationVariants.all {
                    if (isEnabled(this, extension.variantFilterAction))
                        applyToVariant(this@inner, this, internalExtension)
                }
            }
        }
    }

    /**
     * With `failOnErrors` set, a failed expectation is rethrown and fails the build; otherwise it
     * is logged as an error and configuration carries on.
     */
    private fun initErrorHandling(project: Project, failOnErrors: Boolean) {
        expect.onGlobalFail = object : ContinueExpectationHandler() {
            override fun handleFail(exception: ExpectationException) {
                if (failOnErrors) throw exception
                project.logger.error(exception.message, exception)
            }
        }
    }

    /**
     * With no filter action every variant is enabled; otherwise a fresh `VariantFilter` for the
     * variant's name is handed to the action, which may switch `enabled` off.
     */
    private fun isEnabled(variant: ApplicationVariant, variantFilterAction: Action<VariantFilter>?): Boolean =
        if (variantFilterAction != null) {
            VariantFilter(variant.name).also { variantFilterAction.execute(it) }.enabled
        } else {
            true
        }

    /**
     * Builds a new configuration per variant name; a null action leaves its default values in
     * place.
     */
    private fun configuration(variant: ApplicationVariant,
                              variantConfigurationAction: Action<VariantConfiguration>?) =
        VariantConfiguration(variant.name).also { variantConfigurationAction?.execute(it) }

    private fun applyToVariant(project: Project, variant: ApplicationVariant, internalExtension: InternalSpectoPluginExtension) {
        project.logger.debug("Applying Specto plugin to variant ${variant.name}")

        val configuration = configuration(variant, internalExtension.variantConfigurationAction)

        val apiKey = configuration.apiKey
        val environment = configuration.environment

        // An override always wins; with none, DEVELOPMENT maps to the development endpoint and
        // every other environment value falls back to production.
        val userEndpoint = internalExtension.endpointOverride ?: when (environment) {
            Environment.DEVELOPMENT -> DEVELOPMENT_ENDPOINT
            // if there was no override and we're not using development, it must be production
            else -> PRODUCTION_ENDPOINT
        }

        val outputs = variant.outputs
        project.logger.debug("Variant ${variant.name} has ${outputs.size} outputs: " +
                outputs.joinToString { it.name })

        for (output in outputs) {
            if (apiKey != null)
                setupInjectApiKeyTask(project, output, apiKey)

            // Production needs no injected environment, so that task is registered only for other
            // environments.
            if (environment != Environment.PRODUCTION)
                setupInjectEnvironmentTask(project, output, environment)

            // Only minified builds get a build ID, a fresh random UUID for each output; the same
            // string goes to the inject task and the upload task so both refer to one build.
            // Unminified outputs pass null, which reaches the upload task as an empty string.
            val buildId = when (variant.buildType.isMinifyEnabled) {
                true -> UUID.randomUUID().toString().also { setupInjectBuildIdTask(project, output, it) }
                false -> null
            }

            setupUploadTask(project, userEndpoint, variant, output, buildId)
        }
    }

    private fun setupInjectApiKeyTask(project: Project, output: BaseVariantOutput, apiKey: String) {
        val taskName = "injectSpectoApiKey${output.upperCamelCaseName}"

        val injectTask = project.tasks.register<InjectSpectoApiKeyTask>(taskName, apiKey, output)
        setUpDependencies(injectTask, output)
    }

    private fun setupInjectBuildIdTask(project: Project, output: BaseVariantOutput, buildId: String) {
        val taskName = "injectSpectoBuildId${output.upperCamelCaseName}"

        val injectTask = project.tasks.register<InjectSpectoBuildIdTask>(taskName, buildId, output)
        setUpDependencies(injectTask, output)
    }

    private fun setupInjectEnvironmentTask(project: Project, output: BaseVariantOutput, environment: Environment) {
        val taskName = "injectSpectoEnvironment${output.upperCamelCaseName}"

        val injectTask = project.tasks.register<InjectSpectoEnvironmentTask>(taskName, environment, output)
        setUpDependencies(injectTask, output)
    }

    /**
     * `finalizedBy` makes the inject task run after manifest processing whenever that runs, and
     * `dependsOn` makes manifest processing run first when the inject task is requested directly.
     * Calling `get()` creates the manifest task at configuration time.
     */
    private fun <T : InjectManifestTask> setUpDependencies(injectTask: TaskProvider<T>, output: BaseVariantOutput) {
        val processManifestProvider = output.processManifestProvider
        processManifestProvider.get().finalizedBy(injectTask)
        injectTask.dependsOn(processManifestProvider)
    }

    private fun setupUploadTask(project: Project, userEndpoint: String, variant: ApplicationVariant,
                                output: BaseVariantOutput,
                                buildId: String?) {
        val uploadTaskName = "uploadVersionToSpecto${output.upperCamelCaseName}"

        val uploadTask = project.tasks.register<UploadVersionToSpectoTask>(uploadTaskName, userEndpoint, variant, output,
            buildId ?: "")

        // Finalizing assemble means the upload runs after a successful or failed assemble of this
        // variant.
        variant.assembleProvider.get().finalizedBy(uploadTask)

        /*
         The upload task also finalizes the bundle and package tasks of this output, whichever of them exist.
          */
        project.tasks.findByName("bundle${output.upperCamelCaseName}")?.finalizedBy(uploadTask)
        project.tasks.findByName("package${output.upperCamelCaseName}")?.finalizedBy(uploadTask)
    }
}
