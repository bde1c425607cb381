package com.altatix.findbugs.knowledge

/** The kinds of things an agent learns about an app. */
enum class FactKind { APP, SIGN_IN, ONBOARDING, SCREEN, DATA, TESTS }

/**
 * A fact about the app kept across hunts, under its [key]. [run] is the run that showed it and
 * [source] who told it ("agent" or "person").
 */
data class Fact(
    val key: String,
    val kind: FactKind,
    val fact: String,
    val steps: List<String> = emptyList(),
    val run: String? = null,
    val source: String = "agent",
    val evidence: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val revision: Int = 1,
)

/**
 * A fact with whether it still holds: PROVEN while the run it names is kept, STALE once that run
 * is gone, TOLD when no run backs it; [since] is when it was last written.
 */
data class KnownFact(val fact: Fact, val state: String, val since: Long)
