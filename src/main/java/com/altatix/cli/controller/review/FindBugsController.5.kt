package com.altatix.cli.controller.review

import com.altatix.findbugs.HuntScope

class FindBugsController {

    /**
     * Every field has a default, so a request with no values set still builds; options left out
     * stay null, false or an empty list.
     */
    private data class HuntRequest(
        val ask: String? = null,
        val sessionId: String? = null,
        val provider: String? = null,
        val model: String? = null,
        val effort: String? = null,
        val mode: String? = null,
        val base: String? = null,
        val head: String? = null,
        val web: String? = null,
        val webChanged: Boolean = false,
        val pr: HuntScope.PullRequest? = null,
        val changes: Boolean = false,
        val named: List<String> = emptyList(),
        val resume: Boolean = false,
        val rewrite: RewriteRequest? = null,
        val knowledge: String? = null,
        val lensesOff: List<String> = emptyList(),
        val skills: List<String> = emptyList(),
    )

    /**
     * wait is a nullable Long, so leaving it out stays distinct from passing zero.
     */
    private data class FlowRequest(
        val path: String? = null,
        val source: String? = null,
        val device: String? = null,
        val root: String? = null,
        val wait: Long? = null,
        val files: List<String> = emptyList(),
        val check: String? = null,
    )

    private data class DismissRequest(
        val id: String = "",
    )

    /**
     * root may be null, but key is never null.
     */
    private data class ForgetRequest(
        val root: String? = null,
        val key: String = "",
    )
}
