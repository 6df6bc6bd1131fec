package dev.specto.android.gradle.ext

import com.android.build.gradle.api.BaseVariantOutput
import com.android.build.gradle.tasks.ProcessMultiApkApplicationManifest
import java.io.File

/**
 * The output name as AGP puts it in task names: `debug` -> `Debug`, `freeRelease` -> `FreeRelease`. AGP names
 * the output itself with dashes (`free-release`).
 */
val BaseVariantOutput.upperCamelCaseName: String
    get() = name.split('-').joinToString("") { part -> part.replaceFirstChar { it.uppercase() } }

/** The AndroidManifest.xml files that this output's processManifest task writes. */
val BaseVariantOutput.manifests: Set<File>
    get() = (processManifestProvider.get() as ProcessMultiApkApplicationManifest).multiApkManifestOutputDirectory
        .asFileTree.matching { include("**/AndroidManifest.xml") }.files
