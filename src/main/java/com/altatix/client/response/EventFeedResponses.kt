package com.altatix.client.response

// The payloads of the /api/events feed that are the answers of other routes under their names there.

/** A compiler build unit of the open folder, as the compiler routes list it. */
typealias CompilerStatusResponse = BuildUnitResponse

/** The code map's explaining state and, once done, its text. */
typealias ExplainStatusResponse = AiText

/** A coding-agent session's summary, as /api/agent/sessions lists it. */
typealias AgentResponse = Map<String, Any?>

/**
 * The tracer's recordings with the live sessions they can record ([targets]); [revision] counts the
 * changes the feed has seen.
 */
data class RecordingsResponse(val recordings: List<RecordingResponse>, val targets: List<TraceSessionResponse>, val revision: Long)
