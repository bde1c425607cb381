package app.routes

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.response.LiveFixOfferResponse
import com.altatix.client.response.LiveFixResponse
import com.altatix.client.response.LiveProblemsResponse
import com.altatix.client.response.WarningResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * The editor's live problems: the [WarningChecks] of a file's unsaved text, kept per file until it
 * is forgotten, with each new snapshot sent to the watchers. A fix is applied to the posted text;
 * the editor keeps it unsaved (and can undo it) like any other typing.
 */
class ProblemService {
    private val latest = ConcurrentHashMap<String, LiveProblemsResponse>()
    // A slow watcher loses old snapshots rather than holding up a check.
    private val snapshots = MutableSharedFlow<LiveProblemsResponse>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun check(request: LiveCheckRequest): LiveProblemsResponse = publish(request.file, request.text)

    /** The files' last snapshots, then each new one. */
    fun liveProblems(): Flow<LiveProblemsResponse> = flow {
        latest.values.forEach { emit(it) }
        emitAll(snapshots)
    }

    fun fixes(request: LiveFixesRequest): List<LiveFixOfferResponse> =
        WarningChecks.check(request.file, request.text).filter { it.fixable }.map { LiveFixOfferResponse(it.id, "Remove line ${it.line}: ${it.message}") }

    fun fix(request: LiveFixRequest): LiveFixResponse {
        val problem = WarningChecks.check(request.file, request.text).firstOrNull { it.id == request.problem && it.fixable }
            ?: throw WarningsException(404, "The text has no problem ${request.problem} with a fix.")
        val text = WarningChecks.fix(request.text, listOf(problem))
        return LiveFixResponse(request.file, text, publish(request.file, text).problems)
    }

    fun forget(file: String) {
        latest.remove(file)
        snapshots.tryEmit(LiveProblemsResponse(file, emptyList<WarningResponse>()))
    }

    private fun publish(file: String, text: String): LiveProblemsResponse =
        LiveProblemsResponse(file, WarningChecks.check(file, text)).also {
            latest[file] = it
            snapshots.tryEmit(it)
        }
}
