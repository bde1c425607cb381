package com.altatix.client.request.cloud.usage

/** A page of the usage rows held: [limit] rows from [offset]. */
data class CloudUsageRowsRequest(val offset: Int = 0, val limit: Int = 100)

/** Pull the usage of the cloud [provider]'s connected account. */
data class CloudUsagePullRequest(val provider: String = "")
