package com.altatix.client.response

/** One line of a review's test log: when, what kind (note, step, chapter, done, browser, ios), a picture file when it has one. */
data class DraftLogLine(val at: Long, val kind: String, val file: String? = null, val text: String = "")

/** A range under review, as the active list shows it: its draft's progress and its test's state. */
data class ActiveReviewResponse(
    val base: String,
    val head: String,
    val state: String,
    val partsDone: Int = 0,
    val parts: Int = 0,
    val testState: String,
    val comments: Int = 0,
    val updatedAt: Long,
)

data class RunDiagnosticResponse(val kind: String, val level: String, val timestamp: Long? = null, val summary: String, val detail: String? = null)

/** Where a run stands now, for the evidence panel while it is still running. */
data class RunLiveResponse(val runId: String, val session: String, val state: String, val lines: Int, val last: String?)

data class RunChapterResponse(val id: String, val seconds: Double)

data class RunStepResponse(val label: String = "", val platform: String? = null, val picture: String? = null, val status: String? = null)

data class RunEvidenceDeviceResponse(val platform: String? = null, val name: String? = null)

data class RunOfferedFileResponse(val name: String, val kind: String, val bytes: Long, val url: String?)

/** The range's overall code health at the base and the head. */
data class HealthDeltaResponse(val before: Double, val after: Double)

/** One file's code health at the base and the head; null where the file is not there. */
data class FileScoreResponse(val file: String, val before: Double?, val after: Double?)

data class TraceRequestResponse(val method: String, val url: String, val status: Int?)

/** A test run's evidence, as [app.routes.RunEvidenceAssembler] puts it together. */
data class RunEvidenceResponse(
    val platform: String,
    val videoUrl: String?,
    val videoMimeType: String?,
    val videoOrientation: String,
    val traceZip: String?,
    val junitXml: String?,
    val iosLog: String?,
    val pictures: List<String>,
    val chapters: List<RunChapterResponse>,
    val steps: List<RunStepResponse>,
    val diagnostics: List<RunDiagnosticResponse>,
    val device: RunEvidenceDeviceResponse?,
    val live: RunLiveResponse?,
    val sequence: Any?,
    val logRows: List<Any?>?,
    val offeredFiles: List<RunOfferedFileResponse>?,
    val hostActivity: List<String>?,
    val traceLoadedRequests: List<TraceRequestResponse>?,
)

/** The test run of a range: its state and, once it ended, its verdict. */
data class ReviewRunResponse(
    val base: String,
    val head: String,
    val state: String,
    val runId: String? = null,
    val status: String? = null,
    val failures: List<String> = emptyList(),
    val log: List<DraftLogLine> = emptyList(),
    val updatedAt: Long = 0,
)

/** A changed file of the range and the new-side lines it changed. */
data class CanvasFileResponse(val path: String, val status: String, val lines: List<List<Int>>, val isTest: Boolean)

/** The range's map: its files and, unless quick, its commits. */
data class ReviewCanvasResponse(
    val base: String,
    val head: String,
    val files: List<CanvasFileResponse>,
    val commits: List<String>?,
)

/** One case of the QA plan: what to check for a changed file, and the test that covers it. */
data class QaCaseResponse(val file: String, val lines: List<List<Int>>, val check: String, val test: String?)

data class QaPlanResponse(val base: String, val head: String, val cases: List<QaCaseResponse>, val tests: List<String>)

/** The requirements a range is checked against, and where the session stands. */
data class RequirementsResponse(
    val base: String,
    val head: String,
    val state: String,
    val sources: List<RequirementSourceResponse>,
    val requirements: List<String>,
)

data class RequirementSourceResponse(val id: String, val name: String, val text: String)

data class ReformatResponse(val requirements: List<String>, val note: String)

/** One side of a change page's range: its commit and the name it was asked by. */
data class PresentationRef(val sha: String?, val label: String?)

/** A file's changed lines: the removed ones ([base]) and the added ones ([head]). */
data class PresentationDiff(val base: String?, val head: String?)

/** A changed file; [diff] is null for a binary file. */
data class PresentationFile(val path: String, val status: String, val diff: PresentationDiff?)

/** What a change page shows: the repository's name, the range and its files. */
data class PresentationBundle(val repository: String, val base: PresentationRef, val head: PresentationRef, val files: List<PresentationFile>)

/** A change page saved as one HTML file. */
data class PresentationExport(val path: String, val bytes: Long, val fileCount: Int, val skippedFiles: Int, val changedLines: Int)
