package com.altatix.client.investigator

// What the investigator routes receive and stream. [root] is always the folder the case is about.

/** Sets the scene for [question]: the code the index finds for it, before a case is opened. */
data class SceneRequest(val root: String = "", val question: String = "")

/** Opens a case on [question] about [root]. */
data class InvestigationRequest(val root: String = "", val question: String = "")

data class InvestigationIdRequest(val root: String = "", val id: String = "")

/** Follows a lead: asks about [lead] (a symbol name or words) within case [id]. */
data class EngageRequest(val root: String = "", val id: String = "", val lead: String = "")

/** Closes case [id] with [verdict]. */
data class VerdictRequest(val root: String = "", val id: String = "", val verdict: String = "")

/** Checks case [id]'s findings against the code as it is now. */
data class CheckRequest(val root: String = "", val id: String = "")

data class CaseNoteRequest(val root: String = "", val id: String = "", val text: String = "")

/** One step of a running case: [state] is running, done, stopped or failed. */
data class InvestigationProgress(val id: String, val root: String, val state: String, val step: String)
