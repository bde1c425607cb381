package com.altatix.codereview.github

/** A pull request's head moved on the host: [base]..[head] now ends at [to]. */
data class PullHeadMoved(val base: String, val head: String, val to: String)
