/*
 * Holds a name and an optional role, and its defaults let it be built without arguments.
 */
package com.altatix.cli.controller.run

data class RunnerEditRequest(
    val name: String = "",
    val role: String? = null
)
