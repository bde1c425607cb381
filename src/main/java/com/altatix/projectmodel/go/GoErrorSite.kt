package com.altatix.projectmodel.go

/**
 * One place of an error chain: [kind] is sentinel, type, wrap, is, as or compare; [name] the error
 * (or target) it names; [warning] says why the site breaks the chain, null when it does not.
 */
data class GoErrorSite(val kind: String, val line: Int, val name: String, val detail: String, val warning: String?)

/** The error chains of one [file]; [warnings] repeats the sites that carry a warning. */
data class GoErrorChain(
    val file: String, val sentinels: List<GoErrorSite>, val customTypes: List<GoErrorSite>, val wraps: List<GoErrorSite>,
    val checks: List<GoErrorSite>, val warnings: List<GoErrorSite>,
)
