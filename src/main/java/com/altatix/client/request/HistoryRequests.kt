package com.altatix.client.request

/** [id] names a version of the local history. */
data class RevertVersionRequest(val id: String)

data class LocalHistoryLimitsRequest(val days: Int, val megabytes: Int)
