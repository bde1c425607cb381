package com.altatix.client.request.cloud

/** A connection to make: [provider] aws, gcp or azure, signed in as the local [profile]. */
data class CloudConnectRequest(
    val provider: String = "",
    val profile: String = "",
    val name: String = "",
    val regions: List<String> = emptyList(),
)

/** Names one connection. */
data class CloudIdRequest(val id: String = "")

/** A sign-in through the provider's own login for [profile]. */
data class CloudSignInRequest(val provider: String = "", val profile: String = "")

/** A metric of one resource over the last [minutes]. */
data class CloudMetricsRequest(val id: String = "", val resource: String = "", val metric: String = "", val minutes: Int = 60)

/** Log lines of one group matching [filter] over the last [minutes]. */
data class CloudLogsRequest(val id: String = "", val group: String = "", val filter: String = "", val minutes: Int = 60)

/** Cost grouped by [groupBy] over the last [days]. */
data class CloudBreakdownRequest(val id: String = "", val groupBy: String = "service", val days: Int = 30)

/** The entries under [path] of a storage [bucket]. */
data class CloudBrowseRequest(val id: String = "", val bucket: String = "", val path: String = "")

/** One object of a storage [bucket]. */
data class CloudReadRequest(val id: String = "", val bucket: String = "", val key: String = "")
