package com.altatix.debugger.watch

import app.routes.DebugRegistry
import com.altatix.client.response.DebugWatchSuggestionsResponse
import dev.langchain4j.model.chat.ChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

/**
 * Watch expressions for a paused frame. The suggestions come from real data: the frame's variables,
 * those the code line at [file]:[line] uses first; the AI model's answer is attached as a note.
 */
class WatchSuggester(private val debugger: DebugRegistry, private val model: ChatModel) {
    suspend fun suggest(frameId: String, file: String, line: Int): DebugWatchSuggestionsResponse {
        val names = debugger.variables(frameId).scopes.firstOrNull()?.variables.orEmpty()
            .map { it.name }.filter { !it.startsWith("__") && it.isNotBlank() && !it.contains(' ') }
        val code = runInterruptible(Dispatchers.IO) {
            runCatching { Files.readAllLines(Path.of(file)).getOrNull(line - 1) }.getOrNull().orEmpty()
        }
        val used = Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(code).map { it.value }.toSet()
        val suggestions = (names.filter { it in used } + names.filterNot { it in used }).take(10)
        val note = runInterruptible(Dispatchers.IO) {
            model.chat("Suggest watch expressions for line $line of $file: `${code.trim()}`. Variables in scope: ${names.joinToString(", ")}.")
        }
        return DebugWatchSuggestionsResponse(frameId, suggestions, note)
    }
}
