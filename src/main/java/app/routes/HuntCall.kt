package app.routes

import com.altatix.findbugs.hunt.Hunt
import java.nio.file.Path

/** Runs the hunt for the given path. */
class HuntCall(private val tools: FindBugsTools, private val path: Path) {
    /**
     * Delegates to the runner's currentHunt; exceptions propagate to the caller unchanged.
     */
    suspend fun runHunt(): Hunt? = tools.runner.currentHunt(path)
}
