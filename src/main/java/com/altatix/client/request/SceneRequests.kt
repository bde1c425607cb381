package com.altatix.client.request

/**
 * A walk through [symbol]'s activity diagram: [inputs] are values of its parameters (as text) that
 * decide simple conditions; [choices] name the branch ("yes"/"no", loops "repeat"/"done") to take
 * at a decision or loop node by its id, and win over [inputs].
 */
data class WalkEvalRequest(
    val symbol: String,
    val inputs: Map<String, String> = emptyMap(),
    val choices: Map<String, String> = emptyMap(),
)

/** The same walk, streamed step by step. */
data class WalkthroughRequest(
    val symbol: String,
    val inputs: Map<String, String> = emptyMap(),
    val choices: Map<String, String> = emptyMap(),
)

/** The AI sequence diagram of [symbol], told what to [focus] on; [fresh] asks again instead of the kept answer. */
data class FlowDrawRequest(val symbol: String, val focus: String = "", val fresh: Boolean = false)
