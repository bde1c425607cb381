package com.altatix.client.response

// What the structure routes answer: the projects the build files of the open folder declare.

/** The projects of [root]; [ignored] are the folders the user left out, with every project under them. */
data class StructureResponse(val root: String, val projects: List<StructureProject>, val ignored: List<String>)

/**
 * One project: [dir] is its folder relative to the root ("" for the root itself), [build] the build
 * system that declares it, [graphs] the dependency graphs (Maven scopes, Gradle configurations, …)
 * its build files name.
 */
data class StructureProject(
    val id: String,
    val dir: String,
    val name: String,
    val build: String,
    val graphs: List<String>,
    val servers: List<ServerState>,
)

/** A language server for one of the project's languages: [state] is running, stopped or unavailable (not on the PATH). */
data class ServerState(val language: String, val program: String, val state: String)

/** A running server and when it last (re)read the project's build. */
data class ServerSync(val project: String, val language: String, val state: String, val syncedAt: Long)
