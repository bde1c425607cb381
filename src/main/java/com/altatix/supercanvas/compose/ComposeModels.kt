package com.altatix.supercanvas.compose

import tools.jackson.databind.JsonNode

data class ComposeRequest(val prompt: String = "")

/** A revision of [scene] (a board's items) as [instruction] asks. */
data class ReviseRequest(val instruction: String = "", val scene: JsonNode? = null)
