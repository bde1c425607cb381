package com.altatix.findbugs.suite

import java.nio.file.Files
import java.nio.file.Path

/**
 * Tells a browser test from a device flow: a flow whose header (the part before `---`) names a
 * `url:`, or a Playwright spec, runs in the browser; a flow with an `appId:` runs on a device.
 */
object SpecHeader {
    private val urlKey = Regex("(?m)^url\\s*:")

    fun presentInYaml(yaml: String): Boolean =
        yaml.contains("@playwright/test") || urlKey.containsMatchIn(yaml.substringBefore("\n---"))

    /** A Playwright spec by its name, or a flow file whose header names a url; false when unreadable. */
    fun presentInFile(path: String): Boolean {
        if (Regex(".*\\.[cm]?[jt]s$").matches(path)) return true
        val file = Path.of(path)
        return Files.isRegularFile(file) && runCatching { presentInYaml(Files.readString(file)) }.getOrDefault(false)
    }
}
