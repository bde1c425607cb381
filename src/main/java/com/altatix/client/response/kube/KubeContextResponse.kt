package com.altatix.client.response.kube

/** A kubeconfig context; [suggestedProfile] is the AWS profile its user signs in with, if any. */
data class KubeContextResponse(val name: String, val cluster: String, val namespace: String?, val suggestedProfile: String?)
