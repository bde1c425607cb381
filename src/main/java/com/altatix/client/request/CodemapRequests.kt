package com.altatix.client.request

// Bodies of the code map's POST routes. A path with [folder] true names a folder, else a file.

data class InspectFocusRequest(val path: String = "", val folder: Boolean = false, val focus: String = "")

data class InspectSummarizeRequest(val path: String = "", val folder: Boolean = false)

/** [text] when adding a note to the health check, [id] when removing one. */
data class HealthInputRequest(val text: String = "", val id: String = "")

/** A ruling on one health finding: [verdict] is e.g. "accept" or "dismiss"; blank clears it. */
data class HealthRulingRequest(val finding: String = "", val verdict: String = "", val note: String = "")

data class KnowledgeHideRequest(val id: String = "")
