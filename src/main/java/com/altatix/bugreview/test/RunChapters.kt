package com.altatix.bugreview.test

import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RunStepResponse

/** A run's chapters and steps, read from its log: "chapter" and "step" lines, in log order. */
object RunChapters {
    data class Chapter(val id: String, val videoMs: Long?, val picture: Int)

    /** Each chapter line starts a chapter; without a video its place is the count of pictures before it. */
    fun chaptersFrom(log: List<DraftLogLine>): List<Chapter> {
        val start = log.firstOrNull()?.at ?: 0L
        var pictures = 0
        return log.mapNotNull { line ->
            if (line.file != null) pictures++
            if (line.kind == "chapter") Chapter(line.text, line.at - start, pictures) else null
        }
    }

    /** Step lines, with the picture URL [pictureUrl] makes from the line's file. */
    fun stepsFrom(log: List<DraftLogLine>, pictureUrl: (String) -> String): List<RunStepResponse> =
        log.filter { it.kind == "step" }.map { RunStepResponse(it.text, null, it.file?.let(pictureUrl), null) }
}
