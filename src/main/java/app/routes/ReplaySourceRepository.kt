/*
 * Turns pull requests from a review client and recordings from a replay store into SourceText
 * values and session summaries. Lookups map a 404 to null and turn other API errors into a
 * ReviewException with status 400.
 */
package app.routes

import com.altatix.bugreview.requirement.SourceText
import com.altatix.client.response.RequirementSessionResponse

class ReplaySourceRepository(
    private val clientProvider: () -> ReviewClient,
    private val api: ReplayStore
) : SourceRepository {
    // A missing pull request yields null; any other API failure becomes a 400.
    override suspend fun getPullSource(number: Int): SourceText? =
        try {
            // The provider is called on every lookup instead of holding one client.
            val pull = clientProvider().getPull(number)
            SourceText(pull.title, pull.body)
        } catch (e: ApiException4) {
            if (e.statusCode() == 404) null else throw ReviewException(400, e.message)
        }

    override suspend fun getReplaySource(recordingId: String): SourceText? =
        try {
            val replay = api.getReplay(recordingId)
            // Prompts are numbered from 1 and joined by a blank line; zero turns give an empty
            // body.
            val body = replay.turns.mapIndexed { index, turn ->
                "Prompt ${index + 1}:\n${turn.prompt.trim()}"
            }.joinToString("\n\n")
            SourceText("${replay.recording.agentName}: ${replay.recording.title}", body)
        } catch (e: ApiException3) {
            if (e.statusCode() == 404) null else throw ReviewException(400, e.message)
        }

    // Pages through recordings until there is no next page or 50 terminal sessions are collected.
    override suspend fun listTerminalSessions(): List<RequirementSessionResponse> =
        try {
            buildList {
                var cursor: String? = null
                do {
                    // A page can add many matches, so 30 then 40 gives 70, trimmed to 50 below.
                    val page = api.listRecordingsPage(cursor = cursor, limit = 200)
                    addAll(
                        page.recordings
                            .filter { it.turns > 0 && "terminal" in it.places }
                            .map { RequirementSessionResponse(it.id, it.agentName, it.title, it.turns, it.branch, updatedAt = it.updatedAt) }
                    )
                    cursor = page.next
                } while (cursor != null && size < 50)
            }.take(50)
        } catch (e: ApiException3) {
            // Listing has no 404 case, so every failure becomes a 400.
            throw ReviewException(400, e.message)
        }
}
