package app.routes

import com.altatix.client.response.NavigationTargetResponse
import com.altatix.projectmodel.go.GoMod
import java.nio.file.Files
import java.nio.file.Path

// Returns the package list: workspace packages first (pkg:, isLibrary=false),
// then library packages (libpkg:<libraryId>/<folderPath>, isLibrary=true).
internal class PackageTargets(private val appServer: AppServer) {
    suspend fun collectPackages(query: String, filter: String): List<NavigationTargetResponse> {
        // Without a root, no library lookup runs either, and the result is empty.
        val root = appServer.getWorkspaceManager().rootPath() ?: return emptyList()
        val files = appServer.getWorkspaceManager().fileTree().files
        // Unreadable or module-less go.mod files are dropped here, so they add no pair to the
        // merge.
        val goModulePaths = files
            .asSequence()
            .filter { it.isGoModFile() }
            .mapNotNull { relative -> readModulePath(root, relative) }
            .toList()
        // Each merged package string becomes both the "pkg:" file suffix and the composition key.
        val workspacePackages = PackageListMerger.mergePackages(files, query, filter, goModulePaths)
        val workspaceResponses = workspacePackages.map { pkg ->
            NavigationTargetResponse(
                file = "pkg:$pkg",
                startLine = 0, startColumn = 0, endLine = 0, endColumn = 0,
                isLibrary = false, kind = "package", compositionKey = pkg,
            )
        }
        val libraryHits = appServer.getLibraryManager()
            .findPackages(root, files, query)
        val libraryResponses = libraryHits.map { hit ->
            NavigationTargetResponse(
                file = "libpkg:${hit.libraryId}/${hit.folderPath}",
                startLine = 0, startColumn = 0, endLine = 0, endColumn = 0,
                isLibrary = true, kind = "package",
                compositionKey = if (hit.folderPath.isEmpty()) hit.libraryName else "${hit.libraryName}/${hit.folderPath}",
            )
        }
        // Workspace targets always come before library targets.
        return workspaceResponses + libraryResponses
    }

    /**
     * Matches a root go.mod or a nested one such as "svc/go.mod", but not "xgo.mod", because a
     * nested match needs the slash.
     */
    private fun String.isGoModFile(): Boolean =
        this == "go.mod" || this.endsWith("/go.mod")

    // Reads the module path from a go.mod file and pairs it with the file's directory;
    // a file that can't be read or parsed, or has an empty module path, gives null.
    private fun readModulePath(root: Path, relative: String): Pair<String, String>? {
        val modulePath = runCatching { GoMod(Files.readString(root.resolve(relative))).modulePath() }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // A root-level "go.mod" has no slash, so its directory is "", while "svc/api/go.mod" gives
        // "svc/api".
        val directory = relative.substringBeforeLast('/', "")
        return modulePath to directory
    }
}
