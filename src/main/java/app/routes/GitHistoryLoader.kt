package app.routes

import com.altatix.git.history.GitHistory
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Run a [GitHistory] read wrapped in a `git-history` background [Work].
 *
 * The work reports the commit count on success and the error on failure;
 * it is cancelled when the read is cancelled or interrupted.
 */
internal class GitHistoryLoader(private val appServer: AppServer) {
    suspend fun invokeWith(path: Path, block: suspend () -> GitHistory): GitHistory {
        val tracker = appServer.notificationManager
        // The label shows the workspace root, and shows the given path only when no root is known.
        val label = appServer.workspaceManager.workspaceRoot()?.toString() ?: path.toString()
        val handle = tracker.begin(
            Work(
                "git-history",
                "Git history",
                label,
                Link.none(),
            ),
        )
        return try {
            val history = block()
            handle.info("${history.commits.size} commits read.")
            history
        } catch (c: CancellationException) {
            handle.cancel()
            throw c
        } catch (i: InterruptedException) {
            handle.cancel()
            throw i
        } catch (t: Throwable) {
            handle.fail(ErrorFormatter.format(t))
            throw t
        }
    }
}
