package com.altatix.findbugs

/** The browser engine web flows run in. */
enum class WebEngine {
    CHROME,
    PLAYWRIGHT;

    companion object {
        /** The engine named (any case); Chrome when none is named. */
        fun parse(raw: String?): WebEngine =
            if (raw.isNullOrBlank()) CHROME
            else entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("The web engine is chrome or playwright, not $raw.")
    }
}
