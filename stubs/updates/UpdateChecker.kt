// Stand-in for the package registries' update feeds (Maven Central, the npm registry, PyPI, the Go
// module proxy) that tell a library's newest version. This machine reaches none of them, so the
// check answers from the versions this machine already keeps (the local Maven repository, Gradle's
// and Go's module caches) and says that no registry was asked.
package app.routes

import com.altatix.client.libraryupdates.LibraryUpdate
import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.client.libraryupdates.LibraryUpdatesResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class UpdateChecker(private val libraries: LibraryService) {
    suspend fun check(request: LibraryUpdatesRequest): LibraryUpdatesResponse = runInterruptible(Dispatchers.IO) {
        val updates = request.libraries.map { library ->
            val latest = libraries.localVersions(library.ecosystem, library.name).lastOrNull()
            val newer = latest != null && library.version != null && LibraryService.versionOrder.compare(latest, library.version) > 0
            LibraryUpdate(library.ecosystem, library.name, library.version, latest, newer)
        }
        LibraryUpdatesResponse(updates, "The package registries cannot be reached from here: the newest versions shown are those this machine already keeps.")
    }
}
