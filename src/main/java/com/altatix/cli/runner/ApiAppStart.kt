/*
 * Holds a required URL, an optional runner, and a started flag.
 */
package com.altatix.cli.runner

data class ApiAppStart(
    val url: String,
    val runner: String?,
    val started: Boolean
)
