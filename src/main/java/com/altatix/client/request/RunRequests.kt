package com.altatix.client.request

/** Runs [definition] for [project]. */
data class EnvironmentRunRequest(val project: EnvironmentProjectRequest, val definition: RunConfigurationRequest)

/** A project of the open folder: its [id], build [kind], folder [dir] (relative) and [manifest] file. */
data class EnvironmentProjectRequest(val id: String = "", val kind: String = "", val dir: String = "", val manifest: String = "")

/** [cwd] is relative to the project folder; [env] is added to the server's own. */
data class RunConfigurationRequest(
    val name: String = "", val cwd: String = ".", val appUrl: String? = null, val env: Map<String, String> = emptyMap(), val launch: RunLaunch = RunLaunch(),
)

/** [mode] "exec" starts [executable] (else [command]) with [args]. */
data class RunLaunch(val mode: String = "exec", val executable: String? = null, val command: String? = null, val args: List<String> = emptyList())
