package com.altatix.mobilepilot

/** A Maestro-style flow: a saved file, or a draft's YAML text. */
sealed interface MaestroFlow {
    data class File(val path: String) : MaestroFlow

    data class Draft(val yaml: String) : MaestroFlow
}
