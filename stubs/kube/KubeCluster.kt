// Stand-in for a Kubernetes cluster's API server: the contexts come from the real kubeconfig, but
// no cluster can be reached from this machine, so every call that would reach one answers 503.
package app.routes

object KubeCluster {
    fun call(context: String, what: String): Nothing =
        throw HttpStatusException(503, "The cluster of context $context cannot be reached from this machine, so $what is not available.")
}
