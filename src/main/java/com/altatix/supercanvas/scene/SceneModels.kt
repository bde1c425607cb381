package com.altatix.supercanvas.scene

import tools.jackson.databind.JsonNode

/** Lays the [items] (texts) out as a board titled [title]. */
data class BoardSceneRequest(val title: String = "Scene", val items: List<String> = emptyList())

data class CanvasSceneRequest(val name: String = "Scene", val scene: JsonNode? = null)

data class SceneBoardRequest(val name: String = "Scene", val board: JsonNode? = null)
