package com.altatix.client.response

/** The projects the build files of [root] declare; [ignored] folders are left out with all under them. */
data class StructureResponse(val root: String, val projects: List<StructureProject>, val ignored: List<String>)

/** [dir] is relative to the root ("" for the root); [graphs] are the scopes or configurations its build names. */
data class StructureProject(val id: String, val dir: String, val name: String, val build: String, val graphs: List<String>, val servers: List<ServerState>)

/** [state] is running, stopped or unavailable (not on the PATH). */
data class ServerState(val language: String, val program: String, val state: String)

/** A running server and when it last (re)started, reading the project's build. */
data class ServerSync(val project: String, val language: String, val state: String, val syncedAt: Long)
