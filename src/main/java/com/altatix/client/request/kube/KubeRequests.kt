package com.altatix.client.request.kube

/** One object of a cluster: [kind] such as "pods" or "deployments". */
data class KubeDescribeRequest(
    val context: String = "",
    val namespace: String = "",
    val kind: String = "",
    val name: String = "",
    val profile: String? = null,
)

/** An EKS cluster to add to the kubeconfig, found through the AWS [profile] in [region]. */
data class KubeAddEksRequest(val cluster: String = "", val region: String = "", val profile: String? = null)

/** The last [tail] lines of one container. */
data class KubeLogsRequest(
    val context: String = "",
    val namespace: String = "",
    val pod: String = "",
    val container: String = "",
    val tail: Int = 300,
    val profile: String? = null,
)
