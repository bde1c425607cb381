package com.altatix.unittests.report

enum class CaseStatus { PASSED, FAILED, ERROR, SKIPPED }

/** One test case of a report. */
data class TestCase(
    val name: String,
    val status: CaseStatus,
    val suite: String? = null,
    val message: String? = null,
    val seconds: Double? = null,
)
