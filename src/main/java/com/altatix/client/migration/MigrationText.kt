package com.altatix.client.migration

/** A migration file's [path] and the [text] it would have (the editor's unsaved text). */
data class MigrationText(val path: String = "", val text: String = "")
