package com.altatix.findbugs.check

/** The cheapest level a check of the plan can be proven at. */
enum class Level { UNIT, INTEGRATION, UI }

/** One line of a hunt's plan, as the agent writes it: what changed and how it is to be proven. */
data class Check(
    val id: String,
    val change: String,
    val level: Level,
    val why: String,
    /** The test file meant to prove it, when one is named. */
    val test: String? = null,
)
