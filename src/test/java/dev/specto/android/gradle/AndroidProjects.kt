package dev.specto.android.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.dsl.BaseAppModuleExtension
import com.android.build.gradle.tasks.ProcessMultiApkApplicationManifest
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/** Builds, with Gradle's ProjectBuilder and real AGP, a small Android application project that applies the plugin. */
fun androidProject(android: Boolean = true, configure: Project.() -> Unit = {}): Project {
    val dir = Files.createTempDirectory("app").toFile()
    File(dir, "src/main/AndroidManifest.xml").apply { parentFile.mkdirs() }.writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android"><application/></manifest>""")
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    if (android) {
        project.pluginManager.apply("com.android.application")
        project.extensions.getByType(BaseAppModuleExtension::class.java).apply {
            compileSdkVersion(33)
            namespace = "dev.example.app"
            defaultConfig { applicationId = "dev.example.app"; versionCode = 7; versionName = "1.2.3" }
            buildTypes.getByName("release").isMinifyEnabled = true
        }
    }
    project.pluginManager.apply("dev.specto.android")
    project.configure()
    // What Gradle does once the build script has run; project.evaluate() wants a Gradle installation.
    val state = (project as ProjectInternal).state
    state.toBeforeEvaluate(); state.toEvaluate(); state.toAfterEvaluate()
    project.projectEvaluationBroadcaster.afterEvaluate(project, state)
    state.configured()
    return project
}

/** Configures the plugin as a build script would: one API key, the debug build against development. */
fun Project.configureVariants(key: String?) = extensions.getByType(InternalSpectoPluginExtension::class.java)
    .variantConfiguration {
        apiKey = key
        if (name == "debug") environment = InternalSpectoPluginExtension.Environment.DEVELOPMENT
    }

fun Project.variant(name: String) = extensions.getByType(AppExtension::class.java).applicationVariants.single { it.name == name }

/**
 * Does what `gradle assemble<Variant>` would for the plugin: AGP's own steps need an Android SDK, so the merged
 * manifest and the mapping file are written where AGP writes them; then the tasks that the plugin hung on
 * processManifest and assemble run, in Gradle's order.
 */
fun Project.assemble(variantName: String) {
    val variant = variant(variantName)
    processManifests(variantName)
    if (variant.buildType.isMinifyEnabled)
        variant.mappingFileProvider.get().singleFile.apply { parentFile.mkdirs() }.writeText("dev.example.app.Main -> a:\n")
    val assemble = variant.assembleProvider.get()
    assemble.finalizedBy.getDependencies(assemble).forEach { it.run() }
}

/** Writes each output's merged manifest where processManifest writes it, then runs the tasks finalizing it. */
fun Project.processManifests(variantName: String) {
    for (output in variant(variantName).outputs) {
        val processManifest = output.processManifestProvider.get() as ProcessMultiApkApplicationManifest
        file("src/main/AndroidManifest.xml")
            .copyTo(File(processManifest.multiApkManifestOutputDirectory.get().asFile, "AndroidManifest.xml"), true)
        processManifest.finalizedBy.getDependencies(processManifest).forEach { it.run() }
    }
}

fun Task.run() = actions.forEach { it.execute(this) }
