/*
 * Returns FileDigester.digest for a name and path, without suspending or changing the result.
 */
package app.routes

import java.nio.file.Path

internal class PathDigester(
    private val receiver: FileDigester,
) {
    fun digestFile(
        name: String,
        path: Path,
    ): String = receiver.digest(name, path)
}
