package com.altatix.client.response

/** A Terraform root module: its folder (relative, "." for the top), its .tf files, providers and backend. */
data class InfraRoot(val dir: String, val files: List<String>, val providers: List<String>, val backend: String?, val modules: List<String>)

data class InfraRootsResponse(val roots: List<InfraRoot>)

/**
 * A root's resources, data sources, modules, variables, locals and outputs, and the references
 * between them as the HCL has them ([InfraEdge.from] refers to [InfraEdge.to] in [InfraEdge.attribute]).
 */
data class InfraDiagram(val root: String, val nodes: List<InfraNode>, val edges: List<InfraEdge>)

/** [id] is the address Terraform uses: `aws_s3_bucket.logs`, `data.aws_iam_policy.x`, `module.net`, `var.region`. */
data class InfraNode(val id: String, val kind: String, val type: String?, val name: String, val file: String, val line: Int, val source: String? = null)

data class InfraEdge(val from: String, val to: String, val attribute: String)

/** What a registry search found; [available] false when the registry could not be asked. */
data class RegistrySearchResponse(val available: Boolean, val message: String, val items: List<RegistryItem>, val next: Int? = null)

data class RegistryItem(val id: String, val namespace: String, val name: String, val provider: String?, val version: String?, val description: String?)

/** The state of a root; [available] false when its backend could not be read. */
data class TerraformStateResponse(val root: String, val backend: String?, val available: Boolean, val message: String, val resources: List<String>)
