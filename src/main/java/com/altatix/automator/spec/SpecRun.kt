package com.altatix.automator.spec

import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.step.FlowStep
import java.nio.file.Path

/**
 * One browser run: a flow's YAML (a `url:` header and its commands) or a Playwright spec file,
 * run from [root], with its pictures written under [pictures]; a flow starts with the kept sign-in [signIn] when there is one.
 */
data class SpecRun(
    val id: String,
    val name: String,
    val root: Path,
    val pictures: Path,
    val yaml: String? = null,
    val spec: Path? = null,
    val signIn: Path? = null,
)

/** What a browser run tells as it goes: each step, then its end. */
sealed interface SpecEvent {
    data class Step(val step: FlowStep) : SpecEvent

    data class Done(
        val status: CheckStatus,
        val error: String? = null,
        val page: String? = null,
        val pictures: List<String> = emptyList(),
        val command: String? = null,
    ) : SpecEvent
}
