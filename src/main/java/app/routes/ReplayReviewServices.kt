/*
 * Derives two views of a recorded session from the steps a ReplayStore holds: ScoreService turns
 * failed tool results into a percentage, and SessionReviewService lists written files and failed
 * calls, asks a chat model for a judgement, and keeps per-file accept or reject decisions in the
 * recording's review file, which every review reads back.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.SessionReviewDecideRequest
import com.altatix.client.response.ReplayScorePart
import com.altatix.client.response.ReplayScoreResponse
import com.altatix.client.response.ReplayStep
import com.altatix.client.response.ReviewedFailure
import com.altatix.client.response.ReviewedFile
import com.altatix.client.response.SessionReviewResponse
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Scores a recorded session from its steps: how many of its tool calls worked. */
class ScoreService(private val terminal: ReplayStore) {
    suspend fun score(id: String): ReplayScoreResponse {
        val steps = terminal.allSteps(id).map { it.item }
        val results = steps.filter { it.kind == "result" }
        val failed = results.count { it.failed }
        // Distinct paths over all steps, so a file written several times counts once.
        val files = steps.mapNotNull { it.path }.distinct().size
        // A session that called no tool has nothing that failed.
        val score = if (results.isEmpty()) 100 else Math.round(100.0 * (results.size - failed) / results.size).toInt()
        return ReplayScoreResponse(
            id,
            score,
            listOf(
                ReplayScorePart("tools", results.size - failed, "$failed of ${results.size} tool calls failed"),
                ReplayScorePart("turns", steps.count { it.kind == "prompt" }, "prompts the user wrote"),
                ReplayScorePart("files", files, "files the session wrote"),
            ),
        )
    }
}

/**
 * Reviews a recorded session: the files it wrote, with the user's accept or reject decision on
 * each (kept beside the recording), the tool calls that failed, and the [model]'s judgement.
 */
class SessionReviewService(private val terminal: ReplayStore, private val model: ChatModel) {
    private data class Decision(val decision: String, val note: String?)

    suspend fun review(id: String): SessionReviewResponse {
        val recording = terminal.recording(id)
        val steps = terminal.allSteps(id)
        val decisions = decisions(id)
        /**
         * Each written path with the seq of every step that wrote it, in step order, joined to any
         * stored decision for that path.
         */
        val files = steps.filter { it.item.path != null }.groupBy { it.item.path!! }
            .map { (path, writes) -> ReviewedFile(path, writes.map(ReplayStep::seq), decisions[path]?.decision, decisions[path]?.note) }
        val failures = steps.filter { it.item.failed }.map { ReviewedFailure(it.seq, it.item.tool, it.item.text?.take(300)) }
        /**
         * User prompts are cut to 500 characters and failed outputs to 300, which bounds what the
         * model is sent.
         */
        val prompt = buildString {
            appendLine("Review this coding agent session: did it do what the user asked?")
            appendLine("Session: ${recording.title}")
            steps.filter { it.item.kind == "prompt" }.forEach { appendLine("User: ${it.item.text?.take(500)}") }
            appendLine("Files written: ${files.joinToString { it.path }.ifEmpty { "none" }}")
            appendLine("Failed tool calls: ${failures.size}")
        }
        /**
         * model.chat blocks, so it runs on the IO dispatcher; each review, including the one
         * decide returns, makes a fresh call.
         */
        val judgement = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        return SessionReviewResponse(id, recording.title, files, failures, judgement)
    }

    /** Records a decision on one file the session wrote, and answers with the review. */
    suspend fun decide(request: SessionReviewDecideRequest): SessionReviewResponse {
        if (request.decision !in setOf("accept", "reject")) throw HttpException(400, "A decision is accept or reject.")
        // A decision is only taken for a path that some step of the session wrote.
        if (terminal.allSteps(request.id).none { it.item.path == request.path }) {
            throw HttpException(404, "The session did not write ${request.path}.")
        }
        val file = terminal.reviewFile(request.id)
        runInterruptible(Dispatchers.IO) {
            // The lock serializes read-merge-write of the review file within this service, so
            // concurrent decisions do not overwrite each other; adding the pair replaces an
            // earlier decision on the same path.
            synchronized(this) {
                val decisions = readDecisions(file) + (request.path to Decision(request.decision, request.note))
                Files.writeString(file, Json.write(decisions))
            }
        }
        return review(request.id)
    }

    private suspend fun decisions(id: String): Map<String, Decision> {
        val file = terminal.reviewFile(id)
        return runInterruptible(Dispatchers.IO) { readDecisions(file) }
    }

    private fun readDecisions(file: java.nio.file.Path): Map<String, Decision> {
        // No review file yet means no decisions; a note that is missing or JSON null reads as
        // null.
        if (!file.exists()) return emptyMap()
        val tree = Json.mapper.readTree(Files.readString(file))
        return tree.properties().associate { (path, node) -> path to Decision(node["decision"].asString(), node["note"]?.takeIf { !it.isNull }?.asString()) }
    }
}
