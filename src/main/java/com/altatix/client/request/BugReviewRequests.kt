package com.altatix.client.request

/** Starts the range's test run; [files] narrows it to those tests (all the plan's tests when empty). */
data class ReviewTestRequest(val base: String = "", val head: String = "", val files: List<String> = emptyList())

/** A requirement source for a range: pasted text under a name. */
data class RequirementSourceRequest(val base: String = "", val head: String = "", val name: String = "", val text: String = "")

data class RequirementsSaveRequest(val base: String = "", val head: String = "", val requirements: List<String> = emptyList())

/** Loose requirement text to turn into one requirement a line. */
data class RequirementReformatRequest(val text: String = "")

/** A change page of the range [base]..[head]. */
data class PresentationRequest(val base: String, val head: String)

/** Sends the evidence of [base]..[head] to pull request number [pullRequest]. */
data class PostReviewRequest(val base: String = "", val head: String = "", val pullRequest: Int = 0)

/** A rectangle to black out on an evidence picture, in the picture's pixels. */
data class MaskRectRequest(val x: Int = 0, val y: Int = 0, val width: Int = 0, val height: Int = 0)
