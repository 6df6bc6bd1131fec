/*
 * Tests the plugin on real AGP projects from androidProject: task registration and wiring to
 * processManifest and assemble, what leaves tasks out, failure on a non-Android project, manifest
 * injection, endpoint choice, and uploads to a local ProfilingServiceStandIn. Upload tests point
 * the endpoint override at it and turn on failOnErrors, so a failed upload throws.
 */
package dev.specto.android.gradle

import dev.specto.android.gradle.ext.manifests
import dev.specto.server.ProfilingServiceStandIn
import java.net.URL
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpectoPluginTest {
    /**
     * Debug gets the environment task because configureVariants sets it to DEVELOPMENT. It has no
     * build ID task; only release, the minified build type here, gets one.
     */
    private val DEBUG_TASKS = setOf("injectSpectoApiKeyDebug", "injectSpectoEnvironmentDebug", "uploadVersionToSpectoDebug")
    /**
     * Leaves out the release API key task, so a build without a key can reuse this set.
     */
    private val RELEASE_TASKS = setOf("injectSpectoBuildIdRelease", "uploadVersionToSpectoRelease")

    private fun Project.spectoTasks() = tasks.names.filter { "Specto" in it }.toSet()

    /**
     * single() makes the helper fail unless the variant has exactly one output.
     */
    private fun Project.manifest(variantName: String) = variant(variantName).outputs.single().manifests

    /**
     * Reads the task's declared endpoint field by reflection, so renaming that field breaks these
     * tests.
     */
    private fun Project.endpoint(taskName: String) = UploadVersionToSpectoTask::class.java.getDeclaredField("endpoint")
        .apply { isAccessible = true }.get(tasks.getByName(taskName))

    /**
     * Returns "no failure", or the messages of the exception and all its causes joined with " / ".
     * This lets a test find the plugin's message even when Gradle wraps it.
     */
    private fun failureOf(block: () -> Unit): String = try {
        block()
        "no failure"
    } catch (e: Throwable) {
        generateSequence(e) { it.cause }.joinToString(" / ") { it.message.toString() }
    }

    @Test
    fun `tasks are registered per variant output and hung on processManifest and assemble`() {
        val project = androidProject { configureVariants("key") }
        assertEquals(DEBUG_TASKS + "injectSpectoApiKeyRelease" + RELEASE_TASKS, project.spectoTasks())

        val processManifest = project.tasks.getByName("processReleaseManifest")
        val inject = project.tasks.getByName("injectSpectoBuildIdRelease")
        // The inject task both finalizes processManifest and depends on it, so it runs right after
        // processManifest.
        assertTrue(inject in processManifest.finalizedBy.getDependencies(processManifest))
        assertTrue(processManifest in inject.taskDependencies.getDependencies(inject))
        val upload = project.tasks.getByName("uploadVersionToSpectoRelease")
        for (name in listOf("assembleRelease", "bundleRelease", "packageRelease")) {
            val task = project.tasks.getByName(name)
            assertTrue(upload in task.finalizedBy.getDependencies(task), name)
        }
    }

    @Test
    fun `disabling, a variant filter and a missing API key leave tasks out`() {
        assertEquals(emptySet<String>(), androidProject {
            configureVariants("key")
            extensions.getByType(SpectoPluginExtension::class.java).enabled = false
        }.spectoTasks())
        assertEquals(DEBUG_TASKS, androidProject {
            configureVariants("key")
            extensions.getByType(SpectoPluginExtension::class.java).variantFilter { enabled = name != "release" }
        }.spectoTasks())
        // A null key drops only the API key inject task; the upload task stays and fails when run,
        // as the later upload test shows.
        assertEquals(DEBUG_TASKS - "injectSpectoApiKeyDebug" + RELEASE_TASKS,
            androidProject { configureVariants(null) }.spectoTasks())
    }

    @Test
    fun `without the Android application plugin configuration fails only with failOnErrors`() {
        val message = "can only be applied to projects that apply the \"com.android.application\" plugin"
        assertTrue(message in failureOf {
            androidProject(android = false) { extensions.getByType(SpectoPluginExtension::class.java).failOnErrors = true }
        })
        assertEquals("no failure", failureOf { androidProject(android = false) })
    }

    @Test
    fun `inject tasks write the manifest and the environment picks the endpoint`() {
        val project = androidProject { configureVariants("key") }
        // processManifests also runs processManifest's finalizers, the inject tasks among them.
        // Running the API key task again below therefore checks that a second write still leaves
        // one entry.
        project.processManifests("debug")
        project.tasks.getByName("injectSpectoApiKeyDebug").run()
        val debug = project.manifest("debug")
        assertEquals("key", debug.findSpectoApiKey())
        assertEquals(1, Regex(API_KEY_META_DATA).findAll(debug.single().readText()).count())
        // The environment is written as its enum name.
        assertTrue("android:value=\"DEVELOPMENT\"" in debug.single().readText())
        assertNull(debug.findSpectoBuildId())
        project.processManifests("release")
        assertNotNull(project.manifest("release").findSpectoBuildId())
        assertTrue(ENVIRONMENT_META_DATA !in project.manifest("release").single().readText())

        // Without an override, the variant's environment picks the endpoint.
        assertEquals(SpectoPlugin.DEVELOPMENT_ENDPOINT, project.endpoint("uploadVersionToSpectoDebug"))
        assertEquals(SpectoPlugin.PRODUCTION_ENDPOINT, project.endpoint("uploadVersionToSpectoRelease"))
        val overridden = androidProject {
            configureVariants("key")
            extensions.extraProperties[SpectoPlugin.ENDPOINT_OVERRIDE_PROPERTY] = "http://127.0.0.1:1"
        }
        assertEquals("http://127.0.0.1:1", overridden.endpoint("uploadVersionToSpectoDebug"))
    }

    /**
     * Port 0 lets the system pick a free port. The block handed to the test applies the override
     * and failOnErrors inside a project's configuration, and the server stops even when the test
     * throws.
     */
    private fun withServer(test: (Project.() -> Unit) -> Unit) {
        val server = ProfilingServiceStandIn(0).start()
        try {
            test {
                extensions.extraProperties[SpectoPlugin.ENDPOINT_OVERRIDE_PROPERTY] = "http://127.0.0.1:${server.port}"
                extensions.getByType(SpectoPluginExtension::class.java).failOnErrors = true
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun `the upload sends the version to the service`() = withServer { toServer ->
        val project = androidProject { toServer(); configureVariants("key") }
        project.assemble("release")
        val buildId = project.manifest("release").findSpectoBuildId()
        val endpoint = project.endpoint("uploadVersionToSpectoRelease")
        val kept = URL("$endpoint/dashboard/dev.example.app/7").readText()
        for (value in listOf("applicationId=dev.example.app", "versionCode=7", "versionName=1.2.3", "buildId=$buildId",
                "dev.example.app.Main -> a:"))
            assertTrue(value in kept, value)
    }

    @Test
    fun `the upload stops without an API key, on another build ID and on a refusal`() = withServer { toServer ->
        assertTrue("the API key could not be found in AndroidManifest.xml" in
                failureOf { androidProject { toServer(); configureVariants(null) }.assemble("debug") })

        val project = androidProject { toServer(); configureVariants("key") }
        project.processManifests("release")
        // Replacing the build ID after the inject tasks ran makes the upload reject it.
        project.manifest("release").single().putMetaData(BUILD_ID_META_DATA, "other")
        assertTrue("The build ID found in the manifest was invalid" in
                failureOf { project.tasks.getByName("uploadVersionToSpectoRelease").run() })

        assertTrue("The upload was refused (400): An upload needs a POST with an API key" in
                failureOf { androidProject { toServer(); configureVariants("") }.assemble("debug") })
    }
}
