package app.routes

import java.nio.file.Path

internal class PathBuilder(
    private val receiver: TestChatService,
) {
    /**
     * Not suspending; pathFor receives first, then second, and its Path (null when there is none) is returned.
     */
    fun buildPath(
        first: String,
        second: String,
    ): Path? = receiver.pathFor(first, second)
}
