package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A saved run configuration. */
data class RunConfigurationResponse(val id: String, val definition: RunConfigurationRequest)

/** A configuration found in the project's files: [reason] says where, [setup] is a command to run first (e.g. an install). */
data class RunSuggestionResponse(val definition: RunConfigurationRequest, val setup: String? = null, val reason: String)

/** A drafted configuration built from the suggestions, with the AI model's [note]. */
data class RunDraftResponse(val definition: RunConfigurationRequest?, val reason: String?, val note: String)

/** The AI model's answer to a runner question. */
data class RunAskResponse(val answer: String)

/**
 * One page of a run's output log: [events] are its lines (each keeps its newline), [next] the
 * byte cursor after them, [missing] the bytes before the kept log that a cursor asked for and
 * were dropped.
 */
data class RunOutputResponse(val events: List<RunOutputEvent>, val next: Long, val missing: Long = 0)

data class RunOutputEvent(val text: String)

/** The processes of a run as /proc shows them; [ended] once the run is over, at [end] (epoch ms). */
data class RunStats(val processes: List<RunProcessStats> = emptyList(), val ended: Boolean = false, val end: Long? = null)

/** One process of a run; [startedAt] (epoch ms) tells it from a later process with the same pid. */
data class RunProcessStats(val pid: Long, val startedAt: Long, val name: String, val cpuPercent: Double, val rssBytes: Long)

/** A device or simulator a run can target. */
data class RunDeviceResponse(val id: String, val name: String, val platform: String, val state: String)

/** A runner a demo or test can start: saved or suggested, its latest run's [state] ("never" before one) and [appUrls]. */
data class DemoRunner(val name: String, val command: String, val cwd: String, val isSaved: Boolean, val state: String, val appUrls: List<String>)
