package app.routes

import java.nio.file.Path

internal class PathBuilder(
    private val receiver: PathProvider,
) {
    /**
     * Not suspending; pathFor receives first, then second, and its Path is returned.
     */
    fun buildPath(
        first: String,
        second: String,
    ): Path = receiver.pathFor(first, second)
}
