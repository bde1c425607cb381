/*
 * Builds one evidence response for a test run and review from the fetched run log, the files an
 * artifact store lists under a session key, and optional helpers for sequences, kept rows, offered
 * files and trace data. The run is fetched first, and its log drives chapters, steps, pictures and
 * kept rows. The stored files are listed once into a name-keyed map. For chapters, steps and
 * diagnostics, log-derived or fetched data wins, and a JSON file from that map is read only when
 * that data is empty. File work runs on the IO dispatcher. Platform and orientation are derived
 * last from the video name, steps, device and sequence.
 */
package app.client.ops

import com.altatix.bugreview.test.RunChapters
import com.altatix.bugreview.test.capture.ClipMeta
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
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every collaborator except the client and the two fetchers may be null, and each null one leaves
 * its section empty or null. A null artifact store leaves the file map empty, so there is no
 * video, no file fallback and no highlights.
 */
class RunEvidenceBuilder(
    private val testClient: TestRunClient,
    private val artifactStore: ArtifactStore?,
    private val rowsKept: RowsKept?,
    private val sequenceLoader: SequenceLoader?,
    private val reviewEvidence: ReviewEvidence?,
    private val diagnosticsFetcher: suspend (String, List<DraftLogLine>) -> List<RunDiagnosticResponse>,
    private val liveFetcher: (String, String, List<DraftLogLine>, String) -> RunLiveResponse
) {

    suspend fun buildEvidence(runKey: String, reviewKey: String): RunEvidenceResponse {
        val run = testClient.fetchRun(runKey, reviewKey)
        val log = run.log
        // The same key names the store folder and prefixes every trace-file id below.
        val sessionKey = ReviewEvidence.toFileKey(runKey, reviewKey)
        val files = withContext(Dispatchers.IO) {
            // Entries are keyed by their last path element, so a later duplicate name replaces an
            // earlier one.
            artifactStore?.list(sessionKey).orEmpty().associateBy { it.fileName.toString() }
        }
        // When both videos exist, run.mp4 wins.
        val primaryVideoName = when {
            files.containsKey("run.mp4") -> "run.mp4"
            files.containsKey("run.webm") -> "run.webm"
            else -> null
        }
        // Decides later whether chapter positions are video seconds or picture indexes.
        val primaryVideo = primaryVideoName != null
        val cachedPictureNames = collectLogFiles(log)
        val chapters = withContext(Dispatchers.IO) {
            // chapters.json is only parsed when the log yields no chapters.
            RunChapters.fromLog(log).ifEmpty { readChapters(files["chapters.json"]) }
        }
        val steps = withContext(Dispatchers.IO) {
            RunChapters.stepsFromLog(log) { pictureUrl(it) }.ifEmpty { readSteps(files["steps.json"]) }
        }
        val device = withContext(Dispatchers.IO) { readDevice(files["device.json"]) }
        // The fetcher gets the session key, not the run key, and the file fallback runs only when
        // it returns nothing.
        val diagnostics = diagnosticsFetcher(sessionKey, log).ifEmpty {
            withContext(Dispatchers.IO) { readDiagnostics(files["diagnostics.json"]) }
        }
        val sequence = sequenceLoader?.loadSequence(runKey, reviewKey)
        val evidenceRows = rowsKept?.let { rowsKept ->
            val start = log.firstOrNull()?.at ?: Long.MAX_VALUE
            RowsEvidence.select(log, rowsKept.keptSince(start))
        }
        val highlights = withContext(Dispatchers.IO) {
            artifactStore?.let { store ->
                VisualPairService.pairsFor(store, sessionKey).map { VisualPairMapper.toResponse(sessionKey, it) }
            }.orEmpty()
        }
        // Collects the before and after names so that those pictures are served from session
        // storage instead of the picture endpoint.
        val highlightPictures = buildSet {
            highlights.forEach { highlight ->
                highlight.beforeFile?.let { add(it) }
                highlight.afterFile?.let { add(it) }
            }
        }
        val filesForReview = reviewEvidence?.let { evidence ->
            evidence.offeredFiles(runKey, reviewKey, cachedPictureNames).map { file ->
                val url = when {
                    // Branch order matters, because this picture case must win over the general
                    // picture branch. For example, session "s1" and highlighted "a b.png" give
                    // id=s1%2Fa+b.png. Kinds other than picture, video, junit and log get a null
                    // url.
                    file.kind == "picture" && (highlightPictures.contains(file.name) || file.name == "pr-video.gif") -> {
                        "/api/bugreview/trace/file?id=${"$sessionKey/${file.name}".encodeUrl()}"
                    }

                    file.kind == "video" -> "/api/bugreview/trace/file?id=${"$sessionKey/${file.name}".encodeUrl()}"
                    file.kind == "picture" -> "/api/agent/browser/picture?name=${file.name.encodeUrl()}"
                    file.kind == "junit" || file.kind == "log" -> "/api/bugreview/trace/file?id=${"$sessionKey/${file.name}".encodeUrl()}"
                    else -> null
                }
                RunOfferedFileResponse(
                    name = file.name,
                    kind = file.kind,
                    bytes = file.bytes,
                    url = url
                )
            }
        }
        val traceHosts = reviewEvidence?.traceHosts(runKey, reviewKey)
        val traceRequests = reviewEvidence?.traceRequests(runKey, reviewKey)
            ?.map { TraceRequestResponse(method = it.method, url = it.url, status = it.status) }
        // Each optional asset is named only when the store listed it, so a missing file yields a
        // null URL.
        val clipName = "clip.mp4".takeIf { files.containsKey(it) }
        val posterName = "poster.png".takeIf { files.containsKey(it) }
        val prVideoName = "pr-video.mp4".takeIf { files.containsKey(it) }
        val prVideoPosterName = "pr-video-poster.png".takeIf { files.containsKey(it) }
        val prGifName = "pr-video.gif".takeIf { files.containsKey(it) }
        val clipDurationSec = withContext(Dispatchers.IO) { readClipDuration(files["clip.json"]) }

        // rows only reports whether a sequence was loaded.
        val platform = resolvePlatform(
            videoName = primaryVideoName.orEmpty(),
            steps = steps,
            rows = sequence != null,
            device = device
        )
        // Any iOS signal gives portrait, so a mixed run with an iOS device is portrait even when
        // its video is run.webm.
        val orientation = if (platform == "ios" || device?.platform == "ios" || primaryVideoName == "run.mp4") {
            "portrait"
        } else {
            "landscape"
        }
        return RunEvidenceResponse(
            platform,
            primaryVideoName?.let { "/api/bugreview/trace/file?id=${"$sessionKey/$it".encodeUrl()}" },
            when (primaryVideoName) {
                "run.mp4" -> "video/mp4"
                "run.webm" -> "video/webm"
                else -> null
            },
            clipName?.let { "/api/bugreview/trace/file?id=${"$sessionKey/$it".encodeUrl()}" },
            clipDurationSec,
            posterName?.let { "/api/bugreview/trace/file?id=${"$sessionKey/$it".encodeUrl()}" },
            prVideoName?.let { "/api/bugreview/trace/file?id=${"$sessionKey/$it".encodeUrl()}" },
            prVideoPosterName?.let { "/api/bugreview/trace/file?id=${"$sessionKey/$it".encodeUrl()}" },
            prGifName?.let { "/api/bugreview/trace/file?id=${"$sessionKey/$it".encodeUrl()}" },
            highlights,
            orientation,
            files["trace.zip"]?.let { "$sessionKey/trace.zip" },
            files["junit.xml"]?.let { "/api/bugreview/trace/file?id=${"$sessionKey/junit.xml".encodeUrl()}" },
            files["ios.log"]?.let { "/api/bugreview/trace/file?id=${"$sessionKey/ios.log".encodeUrl()}" },
            cachedPictureNames.map { pictureUrl(it) },
            chapters.map {
                // With a primary video, videoMs becomes seconds, so 2500 gives 2.5 and a missing
                // value gives 0.0. Otherwise the chapter's picture number is used as a double.
                RunChapterResponse(
                    it.id,
                    if (primaryVideo) (it.videoMs ?: 0L) / 1000.0 else it.picture.toDouble()
                )
            },
            steps,
            diagnostics,
            device,
            liveFetcher(runKey, reviewKey, log, run.state),
            sequence,
            evidenceRows,
            filesForReview,
            traceHosts,
            traceRequests
        )
    }

    /**
     * Web and iOS signals are checked first, and the sequence flag matters only when neither is
     * found.
     */
    private fun resolvePlatform(
        videoName: String,
        steps: List<RunStepResponse>,
        rows: Boolean,
        device: RunEvidenceDeviceResponse?
    ): String {
        // A browser step or a webm video counts as web.
        val hasWeb = videoName == "run.webm" || steps.any { it.platform == "browser" }
        // An mp4 video, an iOS device or an iOS step counts as iOS.
        val hasIos = videoName == "run.mp4" || device?.platform == "ios" || steps.any { it.platform == "ios" }
        return when {
            hasWeb && hasIos -> "mixed"
            hasIos -> "ios"
            hasWeb -> "web"
            rows -> "backend"
            else -> "unknown"
        }
    }

    /**
     * Keeps log order and duplicates, and skips browser or iOS lines without a file.
     */
    private fun collectLogFiles(log: List<DraftLogLine>): List<String> {
        return log
            .filter { it.kind == "browser" || it.kind == "ios" }
            .mapNotNull { it.file }
    }

    /**
     * Walks the parsed tree by index. A videoMs that is not a number becomes null, and a missing
     * picture becomes 0. A missing or unparsable file gives an empty list.
     */
    private fun readChapters(path: Path?): List<RunChapters.Chapter> {
        if (path == null) {
            return emptyList()
        }
        val tree = runCatching { Json.mapper.readTree(Files.readString(path)) }.getOrNull() ?: return emptyList()
        return (0 until tree.size()).map(tree::get).map { node ->
            RunChapters.Chapter(
                id = node.path("id").asString(),
                videoMs = node.path("videoMs").takeIf { it.isNumber }?.longValue(),
                picture = node.path("picture").asInt(0)
            )
        }
    }

    /**
     * Step pictures that start with "/" are kept as they are, and bare names become
     * picture-endpoint URLs. Any read or parse error gives an empty list.
     */
    private fun readSteps(path: Path?): List<RunStepResponse> {
        if (path == null) {
            return emptyList()
        }
        return runCatching {
            val type = Json.mapper.typeFactory.constructCollectionType(List::class.java, RunStepResponse::class.java)
            Json.mapper.readValue<List<RunStepResponse>>(Files.readString(path), type)
                .map { step ->
                    step.copy(
                        picture = step.picture?.let {
                            if (it.startsWith("/")) {
                                it
                            } else {
                                "/api/agent/browser/picture?name=${it.encodeUrl()}"
                            }
                        }
                    )
                }
        }.getOrDefault(emptyList())
    }

    /**
     * Any read or parse error gives an empty list, so the response never fails on this file.
     */
    private fun readDiagnostics(path: Path?): List<RunDiagnosticResponse> {
        if (path == null) {
            return emptyList()
        }
        return runCatching {
            val type = Json.mapper.typeFactory.constructCollectionType(List::class.java, RunDiagnosticResponse::class.java)
            Json.mapper.readValue<List<RunDiagnosticResponse>>(Files.readString(path), type)
        }.getOrDefault(emptyList())
    }

    /**
     * A missing or unparsable device file gives null, which later leaves the device out of the
     * platform and orientation checks.
     */
    private fun readDevice(path: Path?): RunEvidenceDeviceResponse? {
        if (path == null) {
            return null
        }
        return runCatching {
            Json.mapper.readValue<RunEvidenceDeviceResponse>(Files.readString(path), RunEvidenceDeviceResponse::class.java)
        }.getOrNull()
    }

    /**
     * Only durationSec is taken from the clip metadata, and any failure gives null.
     */
    private fun readClipDuration(path: Path?): Double? {
        if (path == null) {
            return null
        }
        return runCatching { Json.mapper.readValue<ClipMeta>(Files.readString(path), ClipMeta::class.java).durationSec }.getOrNull()
    }

    /**
     * Log picture names are passed as a query value, not as a session-storage path.
     */
    private fun pictureUrl(value: String): String = "/api/agent/browser/picture?name=${value.encodeUrl()}"

    /**
     * Form-style encoding, so a space becomes "+" and "/" becomes "%2F", which keeps the whole
     * session path in one id parameter.
     */
    private fun String.encodeUrl(): String = URLEncoder.encode(this, Charsets.UTF_8)
}
