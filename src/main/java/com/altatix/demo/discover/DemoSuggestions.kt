package com.altatix.demo.discover

import app.routes.TestPilotFiles
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoSuggestionsResponse
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Demo suggestions per folder, kept under [dir]: the ones published for it, else a tour of the
 * pages its files declare. The wording is asked of [model]; its answer is kept as a note.
 */
class DemoSuggestions(private val dir: Path, private val model: ChatModel) {
    suspend fun suggest(root: Path, candidates: DemoCandidatesResponse): DemoSuggestionsResponse {
        runInterruptible(Dispatchers.IO) { TestPilotFiles.read(fileOf(root), DemoSuggestionsResponse::class.java) }?.let { return it }
        val pages = candidates.candidates.filter { it.kind == "page" }
        val endpoints = candidates.candidates.filter { it.kind == "endpoint" }
        val items = buildList {
            if (pages.isNotEmpty()) add(mapOf("title" to "A tour of the pages", "scenes" to pages.take(MAX_SCENES).map { mapOf("path" to it.path, "file" to it.file, "line" to it.line) }))
            endpoints.filter { it.method == "GET" && '{' !in it.path && ':' !in it.path }.take(MAX_SCENES).forEach {
                add(mapOf("title" to "What ${it.path} answers", "scenes" to listOf(mapOf("path" to it.path, "file" to it.file, "line" to it.line))))
            }
        }
        val summary = "${pages.size} pages and ${endpoints.size} endpoints found; ${items.size} demos suggested."
        val note = if (items.isEmpty()) null else runCatching {
            runInterruptible(Dispatchers.IO) { model.chat("Word these demo suggestions for the app in $root: " + items.joinToString("; ") { it["title"].toString() }) }
        }.getOrNull()
        return DemoSuggestionsResponse(root.toString(), summary, items, candidates.candidates.size, candidates.origins.map { it.url }, note)
    }

    /** Keeps [items] and [summary] as the folder's suggestions. */
    suspend fun publish(root: Path, candidates: DemoCandidatesResponse, items: List<Map<String, Any?>>, summary: String) =
        runInterruptible(Dispatchers.IO) {
            TestPilotFiles.write(
                fileOf(root),
                DemoSuggestionsResponse(root.toString(), summary, items, candidates.candidates.size, candidates.origins.map { it.url }, published = true),
            )
        }

    // One file a folder, named by its path's hash so any path makes a file name.
    private fun fileOf(root: Path): Path = dir.resolve("%08x.json".format(root.toAbsolutePath().normalize().toString().hashCode()))

    private companion object {
        const val MAX_SCENES = 8
    }
}
