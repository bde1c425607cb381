/*
 * Turns a stream of login responses into server-sent events, tagging each one as a "login" message
 * with the response under "login". Each collect starts a fresh collection of the source and
 * forwards items one at a time.
 */
package app.routes

import com.altatix.client.response.GitHubLoginResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoginEventFlow(
    private val source: Flow<GitHubLoginResponse>,
    private val owner: ReviewRoutes
) : Flow<SseEvent> {
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        source.collect(LoginEventCollector(collector, owner))
    }

    private class LoginEventCollector(
        private val collector: FlowCollector<SseEvent>,
        private val owner: ReviewRoutes
    ) : FlowCollector<GitHubLoginResponse> {
        override suspend fun emit(value: GitHubLoginResponse) {
            collector.emit(owner.typedMessage("login", "login" to value))
        }
    }
}
