/*
 * Holds a guess and an optional deployable, and its defaults let it be built without arguments.
 */
package com.altatix.cli.controller.run

data class MatchRequest(
    val guess: String = "",
    val deployable: String? = null
)
