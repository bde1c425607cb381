package com.altatix.license

import java.util.UUID

/** One start of the desktop app: its run [id] and the app's version. */
data class DesktopLaunch(val id: UUID, val appVersion: String) {
    fun valid(): Boolean = versionPattern.matches(appVersion)

    /** The purpose a proof for reporting this launch is signed for. */
    fun action(): String = "app-open:$id:$appVersion"

    private companion object {
        val versionPattern = Regex("""\d{1,6}(\.\d{1,6}){0,3}([-+][0-9A-Za-z.-]{1,40})?""")
    }
}

/** A feature of the desktop app whose use is counted, by its key. */
data class DesktopFeature(val key: String) {
    companion object {
        private val keyPattern = Regex("[a-z][a-z0-9-]{0,63}")

        /** Null for anything that is not a feature key. */
        fun parse(value: String): DesktopFeature? = value.takeIf(keyPattern::matches)?.let(::DesktopFeature)
    }
}

data class DesktopFeatureClick(val id: UUID, val feature: String)
