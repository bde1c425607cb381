package com.altatix.client.library

/** A library by its registry's coordinate: a Maven `group:artifact`, an npm or Python name, a Go module path. */
data class LibraryCoordinate(val ecosystem: String, val name: String, val version: String? = null)

data class LibraryOpenRequest(val library: String, val path: String)

/**
 * A library a build file of [project] declares. [id] names it in the other library calls;
 * [location] is the jar or folder its files were found in, null when this machine has none.
 */
data class LibraryResponse(
    val id: String,
    val ecosystem: String,
    val name: String,
    val version: String?,
    val declaredVersion: String?,
    val scope: String,
    val project: String,
    val location: String?,
    val sources: Boolean,
)

/** A file or folder of a library; [file] is the `lib:` name that `/api/outline` reads. */
data class LibraryEntryResponse(val library: String, val path: String, val folder: Boolean, val file: String)

data class LibraryGrepHit(val library: String, val path: String, val line: Int, val text: String, val file: String)

data class LibraryFileResponse(val library: String, val path: String, val file: String, val language: String?, val text: String)
