/*
 * Resolves the run path by delegating entirely to the path service.
 */
package o

import java.nio.file.Path

suspend fun AppState.resolveRunPath(): Path = pathService.resolve()
