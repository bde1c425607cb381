package app.routes

import com.altatix.client.request.SaveActionsRequest
import com.altatix.client.response.SaveActionsResponse

/**
 * What the editor does to a file's text as it is saved: trailing spaces and tabs leave every line,
 * and the text ends with exactly one line break, in the line breaks the file already uses.
 */
class SaveActionsService {
    fun saveActions(request: SaveActionsRequest): SaveActionsResponse {
        val text = request.text
        if (text.isEmpty()) return SaveActionsResponse(text, emptyList())
        val eol = if ("\r\n" in text) "\r\n" else "\n"
        val lines = text.split(eol)
        // In Markdown two trailing spaces are a line break, so they stay.
        val trimmed = if (request.path.endsWith(".md")) lines else lines.map { it.trimEnd(' ', '\t') }
        val body = trimmed.joinToString(eol)
        val saved = body.trimEnd('\r', '\n') + eol
        val applied = listOfNotNull(
            "trim-trailing-whitespace".takeIf { trimmed != lines },
            "final-newline".takeIf { saved != body },
        )
        return SaveActionsResponse(saved, applied)
    }
}
