package app.routes

import com.altatix.highlighter.c.HeaderPaths
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Builds header search paths from the environment and from the workspace's compile databases.
 */
internal class HeaderPathsLoader(private val server: AppServer) {

    // Runs the filesystem reads on the IO dispatcher.
    suspend fun load(): HeaderPaths = runInterruptible(Dispatchers.IO) { collectHeaderPaths(server) }

    // Merges the header paths derived from the environment with those from the
    // `compile_commands.json` files found for the workspace root, plus the include lists the
    // root itself yields.
    private fun collectHeaderPaths(server: AppServer): HeaderPaths {
        val environment = CompilerEnv.flags(CompilerEnv.read(System.getenv()))
        val fromClang = HeaderSearch.fromFlags(environment)
        val root = server.workspaceManager.root
        val database =
            if (root == null) {
                // With no workspace root, only the environment contributes paths.
                emptyList()
            } else {
                // The two fixed candidates are kept only if they are regular files; scanned
                // matches are not checked.
                listOfNotNull(
                    root.resolve("compile_commands.json").takeIf { Files.isRegularFile(it) },
                    BuildDirectory.find(root)?.resolve("compile_commands.json")?.takeIf { Files.isRegularFile(it) },
                // Further matches, given relative to `root`.
                ) + server.scan("compile_commands.json")
                    .map { root.resolve(it) }
            }
        val sourceFallback = HeaderSearch.fromCompileCommands(database.distinct())
        val scans = if (root == null) emptyList() else HeaderSearch.includeRoots(root)
        val rdjson = if (root == null) emptyList() else HeaderSearch.extraIncludeRoots(root)
        // distinct keeps first occurrences, so compile-database includes come first, then scanned
        // roots, extra roots and environment includes.
        return HeaderPaths(
            includes = (sourceFallback.includes + scans + rdjson + fromClang.includes).distinct(),
            frameworks = (sourceFallback.frameworks + fromClang.frameworks).distinct(),
        )
    }
}
