package com.altatix.cli.runner

/** What starting the folder's app would do: its [url] when it already answers, else the runner it [startsNamed]. */
data class ApiAppPlan(val url: String?, val startsNamed: String?, val candidate: Boolean)

/** The address the app answers at, the configuration started for it, and whether this call started it. */
data class ApiAppStart(val url: String, val startConfiguration: String?, val started: Boolean)
