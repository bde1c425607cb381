/*
 * Holds an email with an optional name and picture as immutable data.
 */
package com.altatix.cli.license

data class Profile(
    val email: String,
    val name: String?,
    val picture: String?
)
