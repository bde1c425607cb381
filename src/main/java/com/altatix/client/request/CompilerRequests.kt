package com.altatix.client.request

/** The units a build or a clear is for, by id. */
data class BuildRequest(val units: List<String> = emptyList())
