/*
 * Reads and writes `<meta-data>` entries of AndroidManifest.xml files through the DOM. Each call
 * parses the file afresh and matches an entry by its android:name in the Android namespace,
 * whatever prefix the manifest uses. A write serializes the edited document back over the same
 * file.
 */
package dev.specto.android.gradle

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

internal const val API_KEY_META_DATA = "dev.specto.android.API_KEY"
internal const val ENVIRONMENT_META_DATA = "dev.specto.android.ENVIRONMENT"
internal const val BUILD_ID_META_DATA = "dev.specto.android.BUILD_ID"

private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"

/**
 * The first file, in iteration order, that has the entry wins; the result is null when none does.
 */
internal fun Iterable<File>.findSpectoApiKey(): String? = firstNotNullOfOrNull { it.findMetaData(API_KEY_META_DATA) }

internal fun Iterable<File>.findSpectoBuildId(): String? = firstNotNullOfOrNull { it.findMetaData(BUILD_ID_META_DATA) }

private fun parse(manifest: File): Document =
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(manifest)

private fun Document.metaData(name: String): Element? {
    val elements = getElementsByTagName("meta-data")
    return (0 until elements.length).map { elements.item(it) as Element }
        .firstOrNull { it.getAttributeNS(ANDROID_NAMESPACE, "name") == name }
}

private fun File.findMetaData(name: String): String? =
    parse(this).metaData(name)?.getAttributeNS(ANDROID_NAMESPACE, "value")

/** Adds, or replaces, `<meta-data android:name=name android:value=value/>` in the manifest's `<application>`. */
internal fun File.putMetaData(name: String, value: String) {
    val document = parse(this)
    // Reusing an existing entry makes a second put change the value instead of adding a duplicate.
    val metaData = document.metaData(name) ?: document.createElement("meta-data").also {
        it.setAttributeNS(ANDROID_NAMESPACE, "android:name", name)
        // The manifest needs an <application> element, because item(0) gives null without one; the
        // new entry goes under the first such element.
        document.getElementsByTagName("application").item(0).appendChild(it)
    }
    metaData.setAttributeNS(ANDROID_NAMESPACE, "android:value", value)
    TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(this))
}
