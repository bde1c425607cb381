/*
 * Resolves the workspace path through the owner's path service, and a null result reaches the
 * caller unchanged.
 */
package app.client.ops

import java.nio.file.Path

class WorkspacePathLoader(private val owner: ReviewController) {
    suspend fun start(): Path? = owner.pathService().resolve()
}
