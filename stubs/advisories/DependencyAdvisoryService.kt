// Stand-in for the dependency advisory database (OSV and the registries' security advisories) that
// tells which versions of a library have known vulnerabilities. This machine reaches no such
// database, so every check answers that nothing was checked, and why; the project's dependencies
// are still read for real from its build files.
package app.routes

import com.altatix.client.advisories.DependencyAdvisoriesRequest
import com.altatix.client.advisories.DependencyAdvisoriesResponse
import com.altatix.client.library.LibraryCoordinate
import java.nio.file.Path

class DependencyAdvisoryService(
    private val libraries: LibraryService,
    private val folderSupplier: () -> Path?,
    private val nameLister: suspend () -> List<String>,
) {
    fun checkDependencies(request: DependencyAdvisoriesRequest) = DependencyAdvisoriesResponse(request.dependencies, false, NOTICE)

    /** The open folder's declared libraries, at the versions found on this machine. */
    suspend fun loadProject(): DependencyAdvisoriesResponse {
        val folder = folderSupplier() ?: throw HttpStatusException(409, "Open a folder to check its dependencies.")
        val dependencies = libraries.listLibraries(folder, nameLister()).map { LibraryCoordinate(it.ecosystem, it.name, it.version) }.distinct()
        return DependencyAdvisoriesResponse(dependencies, false, NOTICE)
    }

    private companion object {
        const val NOTICE = "The advisory database cannot be reached from here, so no dependency was checked for known vulnerabilities."
    }
}
