/*
 * Runs a flow runner on the session's observed routes with its build service, and supplies the
 * workspace path through a lambda that is read on demand.
 */
package app.routes

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

class ReplayFlowLambda(private val session: ReviewSession) {
    suspend operator fun invoke(scope: CoroutineScope) {
        FlowRunner({ getReplayPath(session) }, session.buildService).run(session.routeLookup.observe(-1))
    }

    private fun getReplayPath(session: ReviewSession): Path = session.workspace.path()
}
