package com.altatix.findbugs.engine

import com.altatix.findbugs.check.Level

/** What a run runs: a saved test file, a draft's source, or the project's own test files. */
sealed interface TestRef {
    data class Saved(val path: String) : TestRef

    data class Draft(val source: String) : TestRef

    data class Project(val files: List<String>) : TestRef

    companion object {
        /** Saved browser tests: under `.playwright/`, or a Playwright spec file. */
        fun isBrowserTest(path: String): Boolean =
            path.replace('\\', '/').let { it.startsWith(".playwright/") || it.contains("/.playwright/") } ||
                Regex(".*\\.(pw|spec)\\.[jt]s$").matches(path)

        /** Saved Maestro flows: YAML under `.maestro/`. */
        fun isMaestroFlow(path: String): Boolean =
            path.replace('\\', '/').let { it.startsWith(".maestro/") || it.contains("/.maestro/") } &&
                (path.endsWith(".yaml") || path.endsWith(".yml"))
    }
}

/** What ran a test, and the level its runs prove a check at when the plan names none. */
enum class Engine(val level: Level) {
    PROJECT(Level.UNIT),
    CHROME(Level.UI),
    PLAYWRIGHT(Level.UI),
    MAESTRO(Level.UI),
}
