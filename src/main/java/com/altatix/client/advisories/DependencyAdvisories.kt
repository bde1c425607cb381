package com.altatix.client.advisories

import com.altatix.client.library.LibraryCoordinate

data class DependencyAdvisoriesRequest(val dependencies: List<LibraryCoordinate> = emptyList())

/** The [dependencies] looked at; [checked] is false when the advisory database could not be asked, and [notice] says why. */
data class DependencyAdvisoriesResponse(val dependencies: List<LibraryCoordinate>, val checked: Boolean, val notice: String?)
