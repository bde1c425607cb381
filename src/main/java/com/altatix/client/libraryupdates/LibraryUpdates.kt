package com.altatix.client.libraryupdates

import com.altatix.client.library.LibraryCoordinate

data class LibraryUpdatesRequest(val libraries: List<LibraryCoordinate> = emptyList())

/** [latest] is the newest version known, null when none could be learnt; [newer] when it is past [version]. */
data class LibraryUpdate(val ecosystem: String, val name: String, val version: String?, val latest: String?, val newer: Boolean)

/** [notice] says what could not be asked, and why. */
data class LibraryUpdatesResponse(val updates: List<LibraryUpdate>, val notice: String?)
