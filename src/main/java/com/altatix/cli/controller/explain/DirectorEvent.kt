package com.altatix.cli.controller.explain

import com.altatix.client.response.CodeLocation
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

/** One event of a directing stream; [type] tells which of the optional fields are set. */
data class DirectorEvent(
    val type: String,
    val tool: String? = null,
    val arguments: String? = null,
    val scene: Scene? = null,
    val script: SceneScript? = null,
    val direction: BoardDirection? = null,
    val message: String? = null,
    val summary: String? = null,
    val ok: Boolean? = null,
    val locations: List<CodeLocation>? = null,
)
