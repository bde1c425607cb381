/*
 * Lists JVM libraries for a path by mapping each entry the plugin registry resolves, in order, to
 * a JvmLibrary.
 */
package app.routes

import com.altatix.library.JvmLibrary
import java.nio.file.Path

internal class LibraryLister(private val appServer: AppServer) {
    suspend fun listLibraries(path: Path): List<JvmLibrary> =
        appServer.pluginRegistry.resolve(path).map {
            // Only tool, name and version are carried into each JvmLibrary.
            JvmLibrary(tool = it.tool, name = it.name, version = it.version)
        }
}
