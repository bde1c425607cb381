/*
 * Holds a single URL string; two instances compare equal when their url strings match.
 */
package com.altatix.cli.controller.tool

data class LinkRequest(
    val url: String,
)
