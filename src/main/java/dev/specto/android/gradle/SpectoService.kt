package dev.specto.android.gradle

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.gradle.api.logging.Logger

/**
 * Talks to the profiling service. An upload is one POST: the version's values in the query, the API key in the
 * `X-Api-Key` header and the mapping file, if any, as the body. The service answers with the dashboard URL as
 * plain text, or with an error message.
 */
internal class SpectoService(private val endpoint: String, private val logger: Logger) {

    class UploadResult(val success: Boolean, val dashboardUrl: String? = null, val errorMessage: String? = null)

    fun uploadVersion(
        apiKey: String,
        applicationId: String,
        versionCode: Int,
        versionName: String?,
        mapping: File?,
        minifiedBuildId: String?,
    ): UploadResult {
        val query = listOf("applicationId" to applicationId, "versionCode" to versionCode,
            "versionName" to versionName, "buildId" to minifiedBuildId)
            .filter { it.second != null }
            .joinToString("&") { (name, value) -> "$name=" + URLEncoder.encode(value.toString(), Charsets.UTF_8) }
        val request = HttpRequest.newBuilder(URI("$endpoint/versions?$query"))
            .header("X-Api-Key", apiKey)
            .POST(mapping?.let { HttpRequest.BodyPublishers.ofFile(it.toPath()) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        logger.info("Uploading version $versionCode of $applicationId to $endpoint")
        return try {
            val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() in 200..299) UploadResult(true, dashboardUrl = response.body())
            else UploadResult(false, errorMessage = "The upload was refused (${response.statusCode()}): ${response.body()}")
        } catch (e: IOException) {
            UploadResult(false, errorMessage = "The upload failed: $e")
        }
    }
}
