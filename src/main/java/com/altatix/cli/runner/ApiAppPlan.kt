/*
 * Holds an optional URL and runner, plus a flag for saved.
 */
package com.altatix.cli.runner

data class ApiAppPlan(
    val url: String?,
    val runner: String?,
    val saved: Boolean
)
