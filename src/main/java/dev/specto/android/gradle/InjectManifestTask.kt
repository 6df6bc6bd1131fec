/*
 * Gradle tasks that each write one meta-data entry into the manifests of one variant output. The
 * three subclasses fix the entry's name and pass their @Inject constructor arguments, which Gradle
 * supplies at registration, on as the value. The manifests are looked up when the action runs, so
 * processManifest must have written them by then.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.InternalSpectoPluginExtension.Environment
import dev.specto.android.gradle.ext.manifests
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/** Writes one meta-data value into every manifest that the output's processManifest task wrote. */
internal abstract class InjectManifestTask(
    private val metaDataName: String,
    private val value: String,
    private val output: BaseVariantOutput,
) : DefaultTask() {

    @TaskAction
    fun inject() {
        // putMetaData replaces an entry that is already there, so running the task twice leaves
        // one entry.
        output.manifests.forEach { it.putMetaData(metaDataName, value) }
    }
}

internal open class InjectSpectoApiKeyTask @Inject constructor(apiKey: String, output: BaseVariantOutput) :
    InjectManifestTask(API_KEY_META_DATA, apiKey, output)

internal open class InjectSpectoBuildIdTask @Inject constructor(buildId: String, output: BaseVariantOutput) :
    InjectManifestTask(BUILD_ID_META_DATA, buildId, output)

internal open class InjectSpectoEnvironmentTask @Inject constructor(environment: Environment, output: BaseVariantOutput) :
    InjectManifestTask(ENVIRONMENT_META_DATA, environment.name, output)
