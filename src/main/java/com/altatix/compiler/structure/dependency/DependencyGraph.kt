package com.altatix.compiler.structure.dependency

/**
 * Dependencies as the build files declare them: [project] and the modules under it, for one
 * [graph] (a scope or configuration, or "all"). Module nodes are the projects' ids; external
 * ones their coordinates (`group:artifact`, package or module name).
 */
data class DependencyGraph(val project: String, val graph: String, val nodes: List<DependencyNode>, val edges: List<DependencyEdge>)

/** [kind] is "module" (a project of the open folder) or "external". */
data class DependencyNode(val id: String, val name: String, val kind: String, val version: String? = null)

/** [from] depends on [to] in graph [scope]. */
data class DependencyEdge(val from: String, val to: String, val scope: String)
