// Stand-in for the trace hosts of the observability panes: Kubernetes trace backends and AWS X-Ray.
package app.routes

import com.altatix.client.observability.KubeTraceBackend

/**
 * Stands in for the outside trace hosts the observability panes reach: Kubernetes clusters (trace
 * backends behind a port-forward; the cluster itself is `stubs/kube/KubeCluster.kt`) and AWS X-Ray through a cloud connection. None is reachable
 * here: the cluster is empty and there is no cloud connection, so listings are empty and every
 * call that needs the host answers unavailable.
 */
object TraceHosts {
    /** Kubernetes contexts with a trace backend: none, the cluster is empty. */
    fun kubeContexts(): List<String> = emptyList()

    /** Trace backends in [context]: none in an empty cluster. */
    fun traceBackends(context: String, profile: String?): List<KubeTraceBackend> = emptyList()

    /** AWS connections X-Ray could be read through: none is configured. */
    fun awsConnections(): List<String> = emptyList()

    /** The one cluster stand-in answers for the trace backends too. */
    fun kubeUnavailable(context: String): Nothing = KubeCluster.call(context, "reading its traces")

    fun xrayUnavailable(connection: String): Nothing =
        throw ApiException(503, "No AWS connection '$connection' is available to read X-Ray traces.", "UNAVAILABLE")
}
