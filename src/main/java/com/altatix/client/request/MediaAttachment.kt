package com.altatix.client.request

/** A file sent with a request or loaded for one: its name, its media type and its bytes in Base64. */
data class MediaAttachment(val name: String = "", val mimeType: String = "", val data: String = "")
