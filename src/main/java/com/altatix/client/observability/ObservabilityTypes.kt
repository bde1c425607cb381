package com.altatix.client.observability

/** Starts a span capture; with [runnerId], that saved run configuration is started with the OTLP exporter settings. */
data class StartRunnerCapture(val runnerId: String? = null, val name: String? = null)

/** Starts a capture from a trace backend inside a Kubernetes cluster. */
data class StartKubeCapture(val context: String = "", val profile: String? = null, val backend: KubeTraceBackend? = null)

/** Starts a capture from AWS X-Ray through a cloud connection. */
data class StartXRayCapture(val connection: String = "", val region: String = "", val service: String? = null)

/** A trace backend (Jaeger, Tempo…) running as a service in a cluster. */
data class KubeTraceBackend(val kind: String, val namespace: String, val service: String, val port: Int)

/**
 * Filters of a capture's trace list: [after] is the last trace id of the previous page; times are
 * Unix nanoseconds; [errors] keeps only traces with a failed span.
 */
data class TraceQuery(
    val after: String?,
    val sourceRef: String?,
    val service: String?,
    val fromNs: Long?,
    val toNs: Long?,
    val minDurationNs: Long?,
    val errors: Boolean,
)
