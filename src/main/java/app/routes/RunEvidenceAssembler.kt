/*
 * Builds the evidence envelope for one test run by fetching the run's result (log and state) from
 * the client, listing the run's stored artifact files by name, and merging both into a
 * RunEvidenceResponse. Chapters, steps and diagnostics come from the log or the diagnostics source
 * first; the matching JSON artifact is read only when that result is empty. Each optional
 * collaborator that is absent leaves its field null, or leaves the artifact map empty. Blocking
 * file reads run on Dispatchers.IO, and each JSON reader turns read or parse failures into an
 * empty list or null. Platform, orientation and download URLs are derived from which artifacts
 * exist.
 */
package app.routes

import com.altatix.bugreview.test.RunChapters
import com.altatix.bugreview.test.evidence.RowsEvidence
import com.altatix.bugreview.test.evidence.RowsKept
import com.altatix.cli.review.ReviewEvidence
import com.altatix.client.Json
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RunChapterResponse
import com.altatix.client.response.RunDiagnosticResponse
import com.altatix.client.response.RunEvidenceDeviceResponse
import com.altatix.client.response.RunEvidenceResponse
import com.altatix.client.response.RunLiveResponse
import com.altatix.client.response.RunOfferedFileResponse
import com.altatix.client.response.RunStepResponse
import com.altatix.client.response.TraceRequestResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Assembler for a run's persisted evidence: pull a test run log + the
 * run-scoped artifact files and assemble the [RunEvidenceResponse] envelope.
 *
 * Optional enrichments (sequence, kept rows, review offered-files) are
 * nullable dependencies.
 */
class RunEvidenceAssembler(
    private val client: ReviewClient,
    private val artifactStore: ArtifactStore?,
    private val rowsKept: RowsKept?,
    private val sequences: SequenceCollector?,
    private val reviewEvidence: ReviewEvidence?,
    private val diagnosticsSource: suspend (runId: String, log: List<DraftLogLine>) -> List<RunDiagnosticResponse>,
    private val liveResponseBuilder: (runId: String, sessionName: String, log: List<DraftLogLine>, testState: String) -> RunLiveResponse?,
) {
    /**
     * Assemble the full evidence envelope for a test run.
     *
     * Sources: the bugreview test-result response (log + state) plus the
     * run-scoped artifact files (video, chapters, steps, device info,
     * diagnostics, trace zip, junit, ios log).
     *
     * Chapters and steps are taken from the log when it yields any, else from
     * `chapters.json` / `steps.json`.
     */
    suspend fun collectEvidence(runId: String, sessionName: String): RunEvidenceResponse {
        val response = client.fetchTestResponse(runId, sessionName)
        val log = response.log
        // This key names the run's artifact folder, prefixes every trace file id built below, and
        // is what diagnosticsSource receives instead of the raw runId.
        val safeResultName = ReviewEvidence.toFileKey(runId, sessionName)
        // Keyed by bare file name so lookups like "run.mp4" work; with no artifact store the map
        // is empty and every artifact below resolves to null.
        val byName = withContext(Dispatchers.IO) {
            (artifactStore?.list(safeResultName) ?: emptyList()).associateBy { it.fileName.toString() }
        }

        // run.mp4 is checked first, so a run holding both videos reports the mp4.
        val video = when {
            byName.containsKey("run.mp4") -> "run.mp4"
            byName.containsKey("run.webm") -> "run.webm"
            else -> null
        }
        val hasMedia = video != null
        // These ids feed both the picture URLs and the offered-files lookup, in log order.
        val pictureIds = pictureIdsInLog(log)

        val rawChapters = withContext(Dispatchers.IO) {
            // chapters.json is read only when the log yields no chapters, which is why the whole
            // expression runs on the IO dispatcher.
            RunChapters.chaptersFrom(log).ifEmpty { readChapters(byName["chapters.json"]) }
        }
        val rawSteps = withContext(Dispatchers.IO) {
            // Step pictures from the log become picture endpoint URLs here; readSteps applies the
            // same mapping to steps read from steps.json.
            RunChapters.stepsFrom(log) { "/api/agent/browser/picture?name=${encodeQuery(it)}" }
                .ifEmpty { readSteps(byName["steps.json"]) }
        }
        val deviceInfo = withContext(Dispatchers.IO) { readDevice(byName["device.json"]) }
        // diagnostics.json is read only when the diagnostics source returns nothing.
        val diagnostics = diagnosticsSource(safeResultName, log)
            .ifEmpty { withContext(Dispatchers.IO) { readDiagnostics(byName["diagnostics.json"]) } }

        val pointSequence = sequences?.collectSequence(runId, sessionName)
        val logRows = rowsKept?.let {
            // The first log line's timestamp is passed to keptSince; with an empty log,
            // Long.MAX_VALUE is passed instead.
            RowsEvidence.rowsFor(log, it.keptSince(log.firstOrNull()?.at ?: Long.MAX_VALUE))
        }

        // The URL depends on kind: pictures use the picture endpoint, while log, junit and video
        // files use the trace file endpoint under the run's key. Any other kind gets a null URL.
        val offered = reviewEvidence?.let {
            it.offeredFiles(runId, sessionName, pictureIds).map { off ->
                RunOfferedFileResponse(
                    name = off.name,
                    kind = off.kind,
                    bytes = off.bytes,
                    url = when (off.kind) {
                        "picture" -> "/api/agent/browser/picture?name=${encodeQuery(off.name)}"
                        "log", "junit", "video" ->
                            "/api/bugreview/trace/file?id=${encodeQuery("$safeResultName/${off.name}")}"
                        else -> null
                    },
                )
            }
        }
        // Both trace fields stay null when no reviewEvidence is configured.
        val hostActivity = reviewEvidence?.traceHosts(runId, sessionName)
        val traceLoadedRequests = reviewEvidence?.traceRequests(runId, sessionName)
            ?.map { TraceRequestResponse(method = it.method, url = it.url, status = it.status) }

        // Having a point sequence is the only signal that can yield "backend" when there is no web
        // or iOS evidence.
        val platform = platformOf(video, rawSteps, deviceInfo, pointSequence != null)
        // Any iOS signal or an mp4 video forces portrait. For example, a run.webm run whose device
        // platform is "ios" gets platform "mixed" and portrait orientation.
        val orientation = when {
            platform == "ios" || deviceInfo?.platform == "ios" || video == "run.mp4" ->
                "portrait"
            else -> "landscape"
        }
        val videoUrl = video?.let { "/api/bugreview/trace/file?id=${encodeQuery("$safeResultName/$it")}" }
        val videoMimeType = when (video) {
            "run.mp4" -> "video/mp4"
            "run.webm" -> "video/webm"
            else -> null
        }
        // Unlike junitXml and iosLog, traceZip is a bare store id, not a URL.
        val traceZip = if (byName.containsKey("trace.zip")) "$safeResultName/trace.zip" else null
        val junitXml = if (byName.containsKey("junit.xml")) {
            "/api/bugreview/trace/file?id=${encodeQuery("$safeResultName/junit.xml")}"
        } else null
        // Expose the run's ios.log artifact as a download URL.
        val iosLog = if (byName.containsKey("ios.log")) {
            "/api/bugreview/trace/file?id=${encodeQuery("$safeResultName/ios.log")}"
        } else null
        val pictureUrls = pictureIds.map { "/api/agent/browser/picture?name=${encodeQuery(it)}" }
        // With a video, seconds come from videoMs, with a missing value counting as 0; without
        // one, the picture number is used. For example, videoMs 2500 gives 2.5 and picture 3 gives
        // 3.0.
        val chapters = rawChapters.map { c ->
            RunChapterResponse(
                id = c.id,
                seconds = if (hasMedia) (c.videoMs ?: 0L) / 1000.0 else c.picture.toDouble(),
            )
        }
        // The builder receives the state from the fetched test response and may return null.
        val live = liveResponseBuilder(runId, sessionName, log, response.state)
        return RunEvidenceResponse(
            platform = platform,
            videoUrl = videoUrl,
            videoMimeType = videoMimeType,
            videoOrientation = orientation,
            traceZip = traceZip,
            junitXml = junitXml,
            iosLog = iosLog,
            pictures = pictureUrls,
            chapters = chapters,
            steps = rawSteps,
            diagnostics = diagnostics,
            device = deviceInfo,
            live = live,
            sequence = pointSequence,
            logRows = logRows,
            offeredFiles = offered,
            hostActivity = hostActivity,
            traceLoadedRequests = traceLoadedRequests,
        )
    }

    /**
     * Web and iOS signals are checked together before the transition flag. With no video, no
     * browser or iOS steps and no device, a present sequence gives "backend" and its absence gives
     * "unknown".
     */
    private fun platformOf(
        video: String?,
        steps: List<RunStepResponse>,
        device: RunEvidenceDeviceResponse?,
        transition: Boolean,
    ): String {
        val web = video == "run.webm" || steps.any { it.platform == "browser" }
        val ios = video == "run.mp4" || device?.platform == "ios" || steps.any { it.platform == "ios" }
        return when {
            web && ios -> "mixed"
            ios -> "ios"
            web -> "web"
            transition -> "backend"
            else -> "unknown"
        }
    }

    /**
     * Lines of other kinds, and browser or iOS lines without a file, are dropped.
     */
    private fun pictureIdsInLog(log: List<DraftLogLine>): List<String> =
        log.filter { it.kind == "browser" || it.kind == "ios" }
            .mapNotNull { it.file }

    private fun readChapters(chaptersFile: Path?): List<RunChapters.Chapter> {
        val source = chaptersFile ?: return emptyList()
        // A missing, unreadable or unparsable file yields an empty list rather than an error.
        val root = runCatching { Json.mapper.readTree(Files.readString(source)) }.getOrNull()
            ?: return emptyList()
        val values = ArrayList<RunChapters.Chapter>(root.size())
        for (i in 0 until root.size()) {
            val node = root[i]
            // videoMs is kept only when the node is numeric and is otherwise null; picture
            // defaults to 0 when absent.
            values += RunChapters.Chapter(
                id = node.path("id").asString(),
                videoMs = node.path("videoMs").takeIf { it.isNumber }?.longValue(),
                picture = node.path("picture").asInt(0),
            )
        }
        return values
    }

    private fun readSteps(source: Path?): List<RunStepResponse> {
        val path = source ?: return emptyList()
        // Any read or parse failure yields an empty list. Pictures starting with "/" are kept as
        // ready paths, and other names become picture URLs; for example, "a b.png" becomes
        // "...picture?name=a+b.png".
        return runCatching {
            val javaType = Json.mapper.typeFactory.constructCollectionType(
                List::class.java,
                RunStepResponse::class.java,
            )
            (Json.mapper.readValue<List<RunStepResponse>>(Files.readString(path), javaType)).map { step ->
                step.copy(
                    picture = step.picture?.let { name ->
                        if (name.startsWith("/")) name else "/api/agent/browser/picture?name=${encodeQuery(name)}"
                    },
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A failed read leaves the diagnostics field empty instead of failing the whole envelope.
     */
    private fun readDiagnostics(source: Path?): List<RunDiagnosticResponse> {
        val path = source ?: return emptyList()
        return runCatching {
            val type = Json.mapper.typeFactory.constructCollectionType(
                List::class.java,
                RunDiagnosticResponse::class.java,
            )
            Json.mapper.readValue<List<RunDiagnosticResponse>>(Files.readString(path), type)
        }.getOrDefault(emptyList())
    }

    /**
     * Returns null on a missing file or a parse failure, so the envelope simply has no device.
     */
    private fun readDevice(source: Path?): RunEvidenceDeviceResponse? {
        val path = source ?: return null
        return runCatching {
            Json.mapper.readValue(Files.readString(path), RunEvidenceDeviceResponse::class.java)
        }.getOrNull()
    }

    /**
     * Form-encodes the value as UTF-8, turning spaces into "+" and "/" into "%2F", so an id like
     * "key/run.mp4" travels as a single query value.
     */
    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8)
}
