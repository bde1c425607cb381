package com.altatix.languagehost

/**
 * How the open project's language servers are kept, as the languages screen sets it. The saved
 * copy is UpkeepService's file; [policy] is what the project state applies.
 */
data class ServerUpkeep(val policy: String = "on-demand") {
    fun policy(): String = policy
}
