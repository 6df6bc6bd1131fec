package dev.specto.android.gradle

import dev.specto.android.gradle.ext.manifests
import kotlin.system.exitProcess

/**
 * The README's example: a small Android application project that applies the plugin, configured as a build
 * script would, then assembled as `gradle assemble` would, uploading to the endpoint given on the command line.
 */
fun main(args: Array<String>) {
    val project = androidProject {
        extensions.extraProperties[SpectoPlugin.ENDPOINT_OVERRIDE_PROPERTY] = args.first()
        configureVariants("example-api-key")
    }
    for (variantName in listOf("debug", "release")) {
        project.assemble(variantName)
        project.variant(variantName).outputs.flatMap { it.manifests }.forEach { println("$it:\n${it.readText()}\n") }
    }
    exitProcess(0) // Gradle's services leave threads running that would keep the process alive
}
