package com.altatix.supercanvas.canvas.model

import tools.jackson.databind.JsonNode

data class CanvasCreate(val name: String = "Untitled board", val template: String? = null, val scene: JsonNode? = null)

data class CanvasSave(val name: String? = null, val scene: JsonNode? = null)

/** An uploaded asset: its bytes travel base64-encoded in [data]. */
data class CanvasAssetUpload(val name: String = "asset", val mediaType: String = "application/octet-stream", val data: String = "")
