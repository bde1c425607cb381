package com.altatix.compiler.structure.dependency

/** What [project] and the modules under it declare in [graph] (a scope or configuration, or "all"). */
data class DependencyGraph(val project: String, val graph: String, val nodes: List<DependencyNode>, val edges: List<DependencyEdge>)

/** [kind] is "module" (id: a project's) or "external" (id: its coordinate or package name). */
data class DependencyNode(val id: String, val name: String, val kind: String, val version: String? = null)

/** [from] depends on [to] in graph [scope]. */
data class DependencyEdge(val from: String, val to: String, val scope: String)
