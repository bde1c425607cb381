/*
 * Publishes the dashboard's server-side flows to clients as JSON messages over one websocket at
 * /api/events. Each source flow is wrapped once, when the class is built, into a flow of typed
 * events that gets its own "type" tag. The wrapped flows live in fields, so every session mounted
 * by mountEvents pumps the same objects. After pumping them, each session sends a starting
 * "changes" event and then streams the change log from that seq onward.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.response.AgentResponse
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.NotificationResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.VideoDemoResponse
import com.altatix.workspace.watch.RefMoved
import io.ktor.server.routing.Route
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The multiplexed JSON event feed on /api/events: notifications, build status and other dashboard flows,
// each pushed as a typed JSON event.
class EventFeed(
    private val statusSource: ReviewApi,
    private val changeLog: ChangeLog,
    notificationSource: NotificationSource,
    recordingsSource: Flow<RecordingsResponse>,
    runsSource: Flow<List<RunResponse>>,
    demosSource: Flow<List<DemoJobResponse>>,
    chromeFlowsSource: Flow<List<ChromeFlowResponse>>,
    videoDemosSource: Flow<List<VideoDemoResponse>>,
    buildsSource: Flow<List<CompilerStatusResponse>>,
    agentsSource: Flow<List<AgentResponse>>,
    explainStatusSource: Flow<ExplainStatusResponse>,
    boardsSource: Flow<Long>,
    replaysSource: Flow<List<ReplayRecordingResponse>>,
    agentCatalogSource: Flow<Long>,
    agentLimitsSource: Flow<Long>,
    refsSource: Flow<RefMoved>,
) {
    /**
     * flow() is called once, when the object is built, not once per session; the same holds for
     * statusFlow() on the index status below.
     */
    private val notifications = notificationSource.flow().mapEvents { response: NotificationResponse ->
        event("notification", "notification" to response)
    }
    private val runs = runsSource.mapEvents { event("runs", "runs" to it) }
    private val demos = demosSource.mapEvents { event("demos", "demos" to it) }
    private val chromeFlows = chromeFlowsSource.mapEvents { event("chromeFlows", "flows" to it) }
    private val videoDemos = videoDemosSource.mapEvents { event("videoDemos", "demos" to it) }
    private val builds = buildsSource.mapEvents { event("builds", "builds" to it) }
    private val agents = agentsSource.mapEvents { event("agents", "agents" to it) }
    /**
     * Boards, agent catalog and agent limits send only a Long under "revision", not the data
     * itself.
     */
    private val boards = boardsSource.mapEvents { event("boards", "revision" to it) }
    private val replays = replaysSource.mapEvents { event("replays", "recordings" to it) }
    private val agentCatalog = agentCatalogSource.mapEvents { event("agentCatalog", "revision" to it) }
    private val agentLimits = agentLimitsSource.mapEvents { event("agentLimits", "revision" to it) }
    /**
     * Only the ref field of each RefMoved is serialized, not the whole object.
     */
    private val refs = refsSource.mapEvents { event("refs", "ref" to it.ref) }
    private val explainStatus = explainStatusSource.mapEvents { event("explain", "status" to it) }
    /**
     * The recordings response is spread into three top-level fields rather than nested under a
     * single key.
     */
    private val recordings = recordingsSource.mapEvents {
        event(
            "recordings",
            "recordings" to it.recordings,
            "targets" to it.targets,
            "revision" to it.revision,
        )
    }
    private val indexStatus = statusSource.statusFlow().mapEvents { response: IndexStatusResponse ->
        event("status", "status" to response)
    }

    fun mountEvents(route: Route) {
        // /api/events: every driver flow is pumped into the session; seq-numbered `changes` events
        // let a client reconnecting with `?after=<seq>` receive only the changes after that seq.
        route.webSocketRoute("/api/events") {
            // A missing or non-numeric value gives null from toLongOrNull and falls back to -1.
            val after = call.request.queryParameters["after"]?.toLongOrNull() ?: -1L

            pump(notifications)
            pump(recordings)
            pump(runs)
            pump(demos)
            pump(chromeFlows)
            pump(videoDemos)
            pump(builds)
            pump(agents)
            pump(explainStatus)
            pump(boards)
            pump(replays)
            pump(agentCatalog)
            pump(agentLimits)
            pump(refs)
            pump(indexStatus)

            // A missing, malformed or negative `after`, or one past the latest seq, starts from the
            // latest seq; one past the latest seq is also reported as a reset.
            val latest = changeLog.latest()
            // Example with latest = 10: after = 4 gives 4 with no reset; after = 15 gives 10 and a
            // reset; after = -1 gives 10 with no reset.
            val replayAfter = if (after in 0..latest) after else latest
            // This event has an empty change list. It tells the client which seq the following log
            // entries start after.
            send(
                event(
                    "changes",
                    "seq" to replayAfter,
                    "changes" to emptyList<Any>(),
                    "reset" to (after > latest),
                ),
            )
            // Uses the same replayAfter that the starting event reported, and passes on each
            // entry's own reset flag unchanged.
            pump(
                changeLog.changesAfter(replayAfter).map { response ->
                    event(
                        "changes",
                        "seq" to response.seq,
                        "changes" to response.changes,
                        "reset" to response.reset,
                    )
                },
            )

            drain()
        }
    }

    // Serializes the event type together with its fields into one JSON object.
    private fun event(type: String, vararg fields: Pair<String, Any?>): SseEvent {
        // Map plus an array of pairs keeps insertion order, so "type" is written first. A field
        // that is also named "type" would replace the event type.
        val bytes = Json.mapper.writeValueAsBytes(mapOf("type" to type) + fields)
        // The JSON bytes are sent as a binary frame, not as text.
        return SseEvent.BinaryFrame(bytes)
    }
}
