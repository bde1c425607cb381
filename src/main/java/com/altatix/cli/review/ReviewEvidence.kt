package com.altatix.cli.review

import com.altatix.bugreview.test.TraceSanitizer
import com.altatix.client.request.MaskRectRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.FileScoreResponse
import com.altatix.client.response.HealthDeltaResponse
import com.altatix.codereview.draft.evidence.EvidenceMarkdown
import com.altatix.codereview.github.EvidenceBranch
import com.altatix.codereview.github.GitHubClient
import com.altatix.codereview.github.GitHubRepo
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.routes.ApiException as CaptureException
import app.routes.ArtifactStore
import ops.DefaultImageRedactor
import ops.ImageRedactor
import app.client.ops.PairManifest
import app.routes.Codec as PictureStore
import app.routes.ReviewClient as TestRunClient
import app.routes.TextSanitizer

/**
 * The part of a review the tester touches: which findings go in the pull request, and which
 * recordings ride along with their screenshots.
 */
class ReviewEvidence(
    private val tests: TestRunClient,
    private val recordings: ArtifactStore,
    private val pictures: PictureStore,
    private val delta: suspend (owner: String, repo: String) -> HealthDeltaResponse,
    private val scores: suspend (owner: String, repo: String) -> List<FileScoreResponse>,
    private val destination: suspend (owner: String, repo: String) -> RepoBranch?,
    private val diagramMarkdown: suspend (owner: String, repo: String, diagram: String?, root: String?) -> String,
    private val sequenceMarkdown: suspend (owner: String, repo: String) -> String,
    private val imageRedactor: ImageRedactor = DefaultImageRedactor(),
) {
    /**
     * Build the evidence markdown for the chosen parts, in this order: diagrams, sequence,
     * delta, plan, scores.
     */
    suspend fun render(owner: String, repo: String, choice: EvidenceMarkdown.Choice): String {
        val structure = buildList {
            for (picked in choice.diagrams) {
                // One broken diagram fetch drops that diagram, not the other findings the tester picked.
                runCatching {
                    diagramMarkdown(
                        owner,
                        repo,
                        picked.kind,
                        picked.root,
                    )
                }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { add(it) }
            }
            if (choice.includeSequence) {
                // A failed or blank sequence is left out, just like a diagram.
                runCatching { sequenceMarkdown(owner, repo) }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { add(it) }
            }
        }
        // Only diagrams and the sequence are guarded. A failing delta, plan or scores fetch fails
        // the whole render.
        return EvidenceMarkdown.build(
            choice = choice,
            delta = if (choice.delta) delta(owner, repo) else null,
            plan = if (choice.plan) tests.qaPlan(owner, repo) else null,
            scores = if (choice.scores) {
                scores(owner, repo).map { EvidenceMarkdown.FileScore(it.file, it.before, it.after) }
            } else {
                emptyList()
            },
            structure = structure,
        )
    }

    /**
     * The evidence files that can be offered, with their sizes: the recordings, the pair pictures,
     * the picked pictures, then the other recordings, the trace and the text logs.
     */
    suspend fun offeredFiles(
        owner: String,
        repo: String,
        formSelected: List<String>,
    ): List<Offered> =
        withContext(Dispatchers.IO) {
            val key = toFileKey(owner, repo)
            val files = recordings.list(key).associateBy { it.fileName.toString() }

            // Pictures named by the pair manifest that exist in the folder.
            val pairNames = PairManifest.read(recordings, key)
                .flatMap { listOfNotNull(it.beforeFile, it.afterFile) }
                .distinct()
            val pairPictures =
                pairNames.mapNotNull { name ->
                    files[name]?.let { Offered(name, "picture", Files.size(it)) }
                }
            val pairNameSet = pairPictures.map { it.name }.toSet()
            // A picked name that is already a pair picture is left out, so each picture is offered
            // once.
            val pickedPictures =
                formSelected
                    .distinct()
                    .filter { it !in pairNameSet }
                    .mapNotNull { name -> pictures.picture(name)?.let { Offered(name, "picture", it.size.toLong()) } }
            val videos =
                listOfNotNull(
                    files["pr-video.mp4"]?.let { Offered("pr-video.mp4", "video", Files.size(it)) },
                    files["pr-video.gif"]?.let { Offered("pr-video.gif", "picture", Files.size(it)) },
                )
            val media =
                listOfNotNull(
                    files["clip.mp4"]?.let { Offered("clip.mp4", "video", Files.size(it)) },
                    files["run.webm"]?.let { Offered("run.webm", "video", Files.size(it)) },
                    files["run.mp4"]?.let { Offered("run.mp4", "video", Files.size(it)) },
                    files["trace.zip"]?.let { path -> readTrace(path)?.let { Offered("trace.zip", "trace", it.size.toLong()) } },
                    files["junit.xml"]?.let { path -> readText(path)?.let { Offered("junit.xml", "junit", it.size.toLong()) } },
                    files["ios.log"]?.let { path -> readText(path)?.let { Offered("ios.log", "log", it.size.toLong()) } },
                )
            videos + pairPictures + pickedPictures + media
        }

    /** The requests recorded in the trace, read from its sanitized bytes, or none when there is no trace. */
    suspend fun traceRequests(
        owner: String,
        repo: String,
    ): List<TraceSanitizer.Request> =
        withContext(Dispatchers.IO) {
            // The folder is listed again here, so a trace added since the files were offered is
            // still found.
            val path = findTrace(owner, repo) ?: return@withContext emptyList()
            readTrace(path)?.let { TraceSanitizer.requests(it) } ?: emptyList()
        }

    /** Distinct destinations, sorted, for the approval sentence. */
    suspend fun traceHosts(
        owner: String,
        repo: String,
    ): List<String> =
        traceRequests(owner, repo)
            .mapNotNull { request ->
                try {
                    val uri = URI(request.url)
                    // URI.port is -1 when the URL names no port, so the host stands alone. An
                    // explicit port 8443 gives "host:8443". Relative URLs have no host and are
                    // dropped.
                    uri.host?.let { if (uri.port >= 0) "$it:${uri.port}" else it }
                } catch (_: URISyntaxException) {
                    // An unparsable URL is left out of the list rather than failing it.
                    null
                }
            }.toSortedSet()
            .toList()

    /** The trace file in this folder, or null when there is none. */
    private fun findTrace(
        owner: String,
        repo: String,
    ): Path? =
        recordings.list(toFileKey(owner, repo)).firstOrNull { it.fileName.toString() == "trace.zip" }

    /** The sanitized trace bytes, or null when the file could not be read, which is nothing to offer. */
    private fun readTrace(path: Path): ByteArray? =
        try {
            TraceSanitizer.sanitize(path)
        } catch (_: IOException) {
            null
        }

    /** A text evidence file, sanitized, or null when it could not be read. */
    private fun readText(path: Path): ByteArray? =
        try {
            // Files.readString decodes UTF-8. A file that is not valid UTF-8 throws
            // MalformedInputException, an IOException, and so counts as unreadable.
            TextSanitizer.sanitize(Files.readString(path)).toByteArray()
        } catch (_: IOException) {
            null
        }

    // MARK: - Posting

    /** Whether the branch that will hold the evidence can be written. */
    suspend fun checkStatus(
        owner: String,
        repo: String,
    ): GitHubClient.StatusAbility {
        // A missing destination is reported as a refusal with a reason, not thrown.
        val target =
            destination(owner, repo)
                ?: return GitHubClient.StatusAbility(
                    false,
                    "There is no GitHub repository and sign-in to send them to.",
                )
        return target.branch.status(target.repo)
    }

    /**
     * Read the chosen files and mask the ones that were asked to be.
     */
    suspend fun branchFiles(
        owner: String,
        repo: String,
        names: List<String>,
        masks: Map<String, List<MaskRectRequest>>,
    ): List<EvidenceBranch.File> =
        withContext(Dispatchers.IO) {
            val key = toFileKey(owner, repo)
            val files = recordings.list(key).associateBy { it.fileName.toString() }

            // Pictures named by the pair manifest.
            val pairNames = PairManifest.read(recordings, key).flatMap { listOfNotNull(it.beforeFile, it.afterFile) }.toSet()

            // A poster that exists goes along with its clip, whether or not it was ticked.
            val chosen =
                buildList {
                    addAll(names)
                    // The poster is added only when its clip is chosen and the poster file is
                    // actually in the folder. This keeps it from reaching the picture store
                    // fallback.
                    if ("clip.mp4" in names && "poster.png" !in names && "poster.png" in files) add("poster.png")
                    if ("pr-video.mp4" in names && "pr-video-poster.png" !in names && "pr-video-poster.png" in files) {
                        add("pr-video-poster.png")
                    }
                }
            // Names with no bytes (not in the folder, not in the store, or unreadable) are left
            // out, so the result can be shorter than the chosen list.
            chosen.mapNotNull { name ->
                val bytes: ByteArray? =
                    when {
                        // These fixed recording names are read raw from the folder, with no
                        // sanitizer. Any masking they get comes only from the rects step below.
                        name in listOf("pr-video.mp4", "pr-video-poster.png", "pr-video.gif", "clip.mp4", "poster.png", "run.webm", "run.mp4") -> {
                            files[name]?.let(Files::readAllBytes)
                        }

                        // Pair pictures come from the recordings folder, not the picture store.
                        // This matches where offeredFiles found them.
                        name in pairNames -> {
                            files[name]?.let(Files::readAllBytes)
                        }

                        // The trace is only sent sanitized; one that cannot be read stops the whole send.
                        name == "trace.zip" -> {
                            // A trace that exists but cannot be sanitized throws instead of being
                            // skipped. Names that only fail to exist still drop out quietly
                            // through the null path.
                            files[name]?.let { path ->
                                readTrace(path) ?: throw CaptureException(
                                    "EVIDENCE_TRACE",
                                    "The trace could not be read to take its cookies and credentials out, so it was not sent. Nothing was posted.",
                                )
                            }
                        }

                        // Text evidence goes through the text sanitizer.
                        name == "junit.xml" || name == "ios.log" -> {
                            // Unlike the trace, an unreadable text file is dropped from the send
                            // without stopping it.
                            files[name]?.let(::readText)
                        }

                        else ->
                            pictures.picture(name)
                    }
                val rects = masks[name].orEmpty()
                val finished =
                    if (bytes == null) {
                        null
                    } else if (rects.isEmpty() || !isImage(name)) {
                        bytes
                    } else {
                        imageRedactor.redact(bytes, rects)
                    }
                finished?.let { EvidenceBranch.File(name, it) }
            }
        }

    /**
     * Only the extension decides. "Shot.PNG" gives "png" and counts, while a name with no dot
     * gives "" and does not.
     */
    private fun isImage(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in setOf("png", "jpg", "jpeg", "webp")

    /** Hand the chosen files to the evidence branch of the request's repository. */
    suspend fun postReview(
        request: PostReviewRequest,
        title: String,
        files: List<EvidenceBranch.File>,
    ): EvidenceBranch.Outcome {
        // The destination is looked up with the request's base and head in the owner and repo
        // places.
        val target =
            destination(request.base, request.head) ?: return EvidenceBranch.Refused(
                "start",
                "There is no GitHub repository and sign-in to send them to.",
            )
        return target.branch.post(target.repo, request.pullRequest, title, files)
    }

    data class Offered(
        val name: String,
        val kind: String,
        val bytes: Long,
    )

    class RepoBranch(
        val repo: GitHubRepo,
        val branch: EvidenceBranch,
    )

    companion object {
        /** Folder key for a pair of names: every character but a letter, digit, dot, dash, or underscore becomes an underscore. */
        fun toFileKey(
            owner: String,
            repo: String,
        ): String =
            "$owner..$repo"
                .map { ch ->
                    if (ch.isLetterOrDigit() || ch in "._-") {
                        // For example, owner "acme" and repo "web app" give "acme..web_app".
                        // Letters outside ASCII pass isLetterOrDigit and are kept.
                        ch
                    } else {
                        '_'
                    }
                }.joinToString("")
    }
}
