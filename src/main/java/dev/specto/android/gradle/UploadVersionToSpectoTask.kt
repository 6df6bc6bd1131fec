/*
 * Uploads one application variant output's version details to a configured endpoint, and also
 * uploads the code-shrinking mapping file when minification is enabled. upload() reads the API key
 * from the output's manifests. When a non-empty build ID was given, it also checks that ID against
 * the manifest before any network call. The mapping and versionName properties use Kotlin
 * reflection to call members that the variant or output classes may lack, and fall back to public
 * API when they are absent. The upload is attempted up to three times, with a wait that doubles
 * between attempts.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.ApkVariantOutput
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.ext.manifests
import dev.specto.belay.Return
import dev.specto.belay.isNotNull
import dev.specto.belay.isTrue
import java.io.File
import javax.inject.Inject
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskAction

internal open class UploadVersionToSpectoTask @Inject constructor(
    private val endpoint: String,
    private val variant: ApplicationVariant,
    private val output: BaseVariantOutput,
    minifiedBuildId: String,
) : DefaultTask() {

    /**
     * An empty build ID becomes null, so "no build ID" has one form: for example, "" skips the
     * manifest check and is sent as null.
     */
    private val minifiedBuildId: String? = minifiedBuildId.ifEmpty { null }

    private val mapping: File?
        get() {
            return if (variant.buildType.isMinifyEnabled) {
                // The method is looked up by name at runtime, so this works on variant classes
                // that do not declare it; the first member with that name is used.
                val getMappingFile = variant::class.memberFunctions.firstOrNull { it.name == "getMappingFileProvider" }
                // Use getMappingFileProvider() when the variant has it, otherwise fall back to the mapping file.
                if (getMappingFile != null) {
                    @Suppress("UNCHECKED_CAST")
                    val mappingFileProvider: Provider<FileCollection> = getMappingFile.call(variant) as Provider<FileCollection>
                    // singleFile throws unless the provided collection holds exactly one file.
                    mappingFileProvider.get().singleFile
                } else {
                    variant.mappingFile
                }
            } else {
                // Without minification there is no mapping to upload.
                null
            }
        }

    private val versionName: String
        get() {
            @Suppress("UNCHECKED_CAST")
            val variantOutputProperty = output::class.memberProperties.firstOrNull { it.name == "variantOutput" } as? KProperty1<Any, Any>
            val internalVariantOutput = variantOutputProperty?.also { it.isAccessible = true }?.get(output)
            if (internalVariantOutput != null) {
                @Suppress("UNCHECKED_CAST")
                val versionNameProperty = internalVariantOutput::class.memberProperties.firstOrNull {
                    it.name == "versionName"
                } as? KProperty1<Any, Property<String>>
                if (versionNameProperty != null) {
                    // Reading the Gradle Property with get() throws if it has no value set.
                    return versionNameProperty.get(internalVariantOutput).get()
                }
            }

            // Fall back to the version name override, then to the variant's version name.
            if (output is ApkVariantOutput) {
                // Only APK outputs consult the override; a null override falls through to the
                // variant's own version name.
                val getOverride = output::class.memberFunctions.firstOrNull { it.name == "getVersionNameOverride" }
                if (getOverride != null) {
                    val override = getOverride.call(output) as String?
                    if (override != null) {
                        return override
                    }
                }
            }
            return variant.versionName
        }

    @TaskAction
    @Suppress("unused")
    fun upload() {
        expect(Return) {
            val manifests = output.manifests
            val apiKey = isNotNull(
                manifests.findSpectoApiKey(),
                "Could not upload the application version to Specto because the API key could not be found in AndroidManifest.xml",
            )
            if (minifiedBuildId != null) {
                val manifestMinifiedBuildId = manifests.findSpectoBuildId()
                isNotNull(manifestMinifiedBuildId, "Did not find the expected build ID in AndroidManifest.xml")
                isTrue(
                    minifiedBuildId == manifestMinifiedBuildId,
                    "The build ID found in the manifest was invalid. Expected: $minifiedBuildId, found: $manifestMinifiedBuildId",
                )
            }
            // Each attempt builds a new service, so a retry shares no state with the previous
            // attempt.
            val response = retryWithBackoff(
                times = 3,
                operation = { SpectoService(endpoint, logger).uploadVersion(apiKey, variant.applicationId, output.versionCode, versionName, mapping, minifiedBuildId) },
                successCondition = { it.success },
                onFailure = { logger.error("Uploading the application version to Specto failed, retrying…") },
            )

            if (response.success) {
                logger.quiet("Specto dashboard for this application version: ${response.dashboardUrl}")
            } else {
                // A server-supplied error message is preferred over the generic one.
                fail(
                    response.errorMessage ?: "Uploading the application version to Specto failed.",
                )
            }
        }
    }

    private fun <T> retryWithBackoff(
        times: Int,
        operation: () -> T,
        successCondition: (T) -> Boolean,
        onFailure: (T) -> Unit,
    ): T {
        // A count below 1 would call the operation once without retrying, so it is rejected here.
        check(times >= 1)
        var latestValue = operation()
        var waitMs = FIRST_RETRY_WAIT_MS
        // With times = 3 there are at most three calls, with waits of 1500 ms and then 3000 ms.
        // onFailure runs only before a retry, so the final failure is not logged here. The last
        // value is returned even if it failed.
        for (i in 1 until times) {
            if (successCondition(latestValue)) {
                break
            }

            onFailure(latestValue)

            Thread.sleep(waitMs)
            waitMs *= 2
            latestValue = operation()
        }
        return latestValue
    }

    private companion object {
        /**
         * This is the wait before the first retry, in milliseconds; it doubles after each retry.
         */
        const val FIRST_RETRY_WAIT_MS = 1500L
    }
}
