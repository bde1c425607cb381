/*
 * Turns recorded event log lines, each a JSON object, into a list of caller-to-callee calls with
 * their argument values attached. decodeCalls parses each line, reads each chunk's events six
 * numbers at a time, and fetches source metadata per connection and file through the given
 * fetcher, keeping results in a cache. A map keyed by connection, lane and frame links each new
 * frame to its caller, and links value events to the call that opened their frame. After decoding,
 * windowAroundClient cuts the list down to the limit. describeSource supplies the caller and
 * callee labels that the calls carry.
 */
package com.altatix.cli.review

import com.altatix.bugreview.test.evidence.SequenceEvidence
import com.altatix.client.Json
import com.altatix.client.response.RecordedSourceResponse
import tools.jackson.core.JacksonException
import kotlin.math.max

internal object RecordedCalls {
    /**
     * left counts calls that were dropped: recorded calls cut by the window, plus calls seen after
     * the collection target was reached. inside counts calls whose caller label equals the callee
     * label; these are never recorded.
     */
    data class Decoded(
        val calls: List<SequenceEvidence.Call>,
        val left: Int,
        val inside: Int,
    )

    /**
     * index points into the decoded calls list. It is null when the frame recorded no call, and
     * value events for such a frame are skipped.
     */
    private class CallerRef(
        val caller: String,
        val index: Int?,
    )

    /**
     * File stems for which describeSource also prefixes the folder name.
     */
    private val moduleNames =
        setOf("__init__", "__main__", "index", "mod")

    suspend fun decodeCalls(
        lines: List<String>,
        fetcher: suspend (String, Int?) -> RecordedSourceResponse?,
        limit: Int = 60,
        skipFiles: Set<String> = emptySet(),
    ): Decoded {
        val cache = hashMapOf<Pair<String, Int?>, RecordedSourceResponse?>()
        val calls = mutableListOf<SequenceEvidence.Call>()
        val values = hashMapOf<Int, MutableList<SequenceEvidence.Value>>()
        /**
         * Frame states keyed by connection, lane and frame id. Entries stay for the whole decode.
         */
        val states = hashMapOf<Triple<String, Long, Long>, CallerRef>()
        // With skip files, collect more calls so windowAroundClient can cut its window afterwards.
        val target = if (skipFiles.isEmpty()) limit else maxOf(limit, 4_000)
        var outside = 0
        var inside = 0

        lines.forEach { line ->
            val root =
                try {
                    Json.mapper.readTree(line)
                } catch (e: JacksonException) {
                    // A line that is not valid JSON is skipped without any error.
                    return@forEach
                }
            if (root.path("type").asString("") != "events") return@forEach
            val groups = root.path("chunks")
            repeat(groups.size()) { index ->
                val chunk = groups[index][1] ?: return@repeat
                val connection = chunk.path("connection").asString("")
                val lane = chunk.path("lane").asLong(0)
                val data = chunk.path("events")
                val args = chunk.path("values")
                var cursor = 0
                // Each record is six numbers: type, file, item, frame, parent, line. An incomplete
                // tail is ignored, so 14 numbers give two records.
                while (cursor + 6 <= data.size()) {
                    val eventType = data[cursor].asInt()
                    val file = data[cursor + 1].asInt()
                    val item = data[cursor + 2].asInt()
                    val frame = data[cursor + 3].asLong()
                    val parent = data[cursor + 4].asLong()
                    val line = data[cursor + 5].asLong()
                    cursor += 6

                    val fileKey = connection to file
                    val source =
                        cache.getOrPut(fileKey) {
                            fetcher(connection, file)
                        } ?: continue
                    when (eventType) {
                        1 -> {
                            val callee = describeSource(source, file)
                            // Probes hold four slots per item. Slot 3 is the function index for
                            // calls, and slot 0 is the value name in type 9.
                            val calleePos = item * 4
                            val functionIndex = source.probes.getOrNull(calleePos + 3)
                            val name = if (functionIndex == null) null else source.functions.getOrNull(functionIndex)
                            if (name == null) continue
                            // Synthetic frames record no call, but they are registered so that
                            // their children name this source as the caller.
                            if (isSyntheticName(name.name)) {
                                states[Triple(connection, lane, frame)] =
                                    CallerRef(caller = callee, index = null)
                                continue
                            }
                            // A parent of 0 marks a top-level call from "Client". If the parent
                            // frame is unknown, the event is skipped and its frame is not
                            // registered, so its children are dropped as well.
                            val caller = if (parent == 0L) "Client" else states[Triple(connection, lane, parent)]?.caller ?: continue
                            val index =
                                when {
                                    caller == callee -> {
                                        inside++
                                        null
                                    }
                                    // Once the target is reached, calls are only counted and no
                                    // longer stored.
                                    calls.size >= target -> {
                                        outside++
                                        null
                                    }
                                    else -> {
                                        calls +=
                                            SequenceEvidence.Call(
                                                caller = caller,
                                                callee = callee,
                                                name = name.name,
                                                file = source.path ?: source.runtimePath ?: source.key,
                                                line = name.line,
                                                source = line,
                                            )
                                        calls.lastIndex
                                    }
                                }
                            // The frame is registered even when no call was recorded, so nested
                            // calls still see the callee as their caller.
                            states[Triple(connection, lane, frame)] =
                                CallerRef(caller = callee, index = index)
                        }

                        // Type 8 registers a frame with this source as caller, without recording a
                        // call.
                        8 -> {
                            states[Triple(connection, lane, frame)] =
                                CallerRef(caller = describeSource(source, file), index = null)
                        }

                        // For type 9 the parent field indexes the chunk's values array. Each entry
                        // gives the type at position 0 and the preview at position 1.
                        9 -> {
                            val state = states[Triple(connection, lane, frame)] ?: continue
                            val index = state.index ?: continue
                            val entry = args[parent.toInt()] ?: continue
                            val at = item * 4
                            val nameIndex = source.probes.getOrNull(at) ?: continue
                            values.getOrPut(index) { mutableListOf() }.add(
                                SequenceEvidence.Value(
                                    name = nameIndex,
                                    type = entry.path(0).asString(""),
                                    preview = entry.path(1).asString(""),
                                ),
                            )
                        }
                    }
                }
            }
        }
        /**
         * Values are attached before windowing because their keys index the untrimmed list.
         */
        val decoded =
            calls.mapIndexed { index, call ->
                call.copy(values = values[index].orEmpty())
            }
        val rebased = windowAroundClient(decoded, skipFiles, limit)
        /**
         * Example: 4000 decoded, 60 kept and 5 outside gives left = 3945.
         */
        return Decoded(
            calls = rebased,
            left = decoded.size - rebased.size + outside,
            inside = inside,
        )
    }

    fun isSyntheticName(name: String): Boolean {
        // Only the last dotted segment is compared, so qualified names match too.
        val short = name.substringAfterLast('.')
        return short == "<module>" ||
            short == "<clinit>" ||
            short == "<listcomp>" ||
            short == "<dictcomp>" ||
            short == "<setcomp>" ||
            short == "<genexpr>"
    }

    // Takes up to limit calls, starting at the nearest Client call within four calls before
    // the first call into a skipped file, or four calls before it if there is none.
    fun windowAroundClient(
        calls: List<SequenceEvidence.Call>,
        skipFiles: Set<String>,
        limit: Int,
    ): List<SequenceEvidence.Call> {
        if (calls.size <= limit) return calls
        // With no skip files the window is simply the first limit calls.
        if (skipFiles.isEmpty()) return calls.take(limit)
        val firstSkipped = calls.indexOfFirst { isSkippedFile(it.file, skipFiles) }
        if (firstSkipped < 0) return calls.take(limit)
        // Example: if the first skipped call is at 10, indices 10 down to 6 are scanned for a
        // Client caller, and index 6 is used if none is found.
        val lowerBound = max(0, firstSkipped - 4)
        val client =
            (firstSkipped downTo lowerBound).firstOrNull { index ->
                calls[index].caller == "Client"
            } ?: lowerBound
        // The end is capped, so the window can hold fewer than limit calls.
        val end = minOf(client + limit, calls.size)
        return calls.subList(client, end)
    }

    private fun isSkippedFile(
        file: String,
        skipFiles: Set<String>,
    ): Boolean {
        // Backslashes become slashes, so Windows paths match. A match is either exact or a suffix
        // that starts at a folder boundary.
        val path = file.replace('\\', '/')
        if (skipFiles.contains(path)) return true
        return skipFiles.any { suffix -> path.endsWith("/$suffix") }
    }

    // Label for a source: short class name, else the file stem (with its folder for module
    // files such as __init__), else the source index.
    fun describeSource(
        source: RecordedSourceResponse,
        index: Int,
    ): String {
        source.className
            ?.substringAfterLast('.')
            ?.takeIf(String::isNotBlank)
            ?.let { return it }
        // Trailing slashes are removed, so the last segment is the file name.
        val path = (source.path ?: source.runtimePath)?.replace('\\', '/')?.trimEnd('/')
        if (!path.isNullOrBlank()) {
            val file = path.substringAfterLast('/')
            val stem = file.substringBefore('.')
            if (stem.isNotBlank()) {
                // Example: "pkg/app/__init__.py" gives "app/__init__". With no folder the label
                // falls back to the stem alone.
                if (stem in moduleNames) {
                    path
                        .substringBeforeLast('/', "")
                        .substringAfterLast('/')
                        .takeIf(String::isNotBlank)
                        ?.let { return "$it/$stem" }
                }
                return stem
            }
        }
        // Used when there is no class name and no usable path.
        return "source $index"
    }
}
