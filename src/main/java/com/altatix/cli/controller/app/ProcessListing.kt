package com.altatix.cli.controller.app

import com.altatix.client.response.TracerProcessesResponse

/**
 * Result of listing tracer processes: the processes, or an error message.
 */
data class ProcessListing(
  val processes: TracerProcessesResponse?,
  val error: String?,
)
