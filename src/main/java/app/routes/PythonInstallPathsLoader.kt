/*
 * Returns the home directory of each "python" install the worker pool finds, as a Path.
 */
package app.routes

import java.nio.file.Path

suspend fun AppServer.loadPythonInstallPaths(): List<Path> {
    return getWorkerPool().findInstalls("python").map { Path.of(it.home) }
}
