package app.routes

import com.altatix.client.response.ProfileResponse
import com.altatix.client.response.ProfileTool
import com.altatix.client.response.TraceSessionResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible

/**
 * Profiles: a program started here (or a run configuration, through [launchConfiguration]) under
 * one of the tracer's samplers. Python programs get the Python sampler ("python-sampler"), the
 * rest the /proc sampler ("proc"); "auto" picks by the command's name.
 */
class ProfileService(
    private val tracer: TraceSessionService,
    /** Starts a run configuration with extra environment and answers its pid; the runner joins it here. */
    private val launchConfiguration: (suspend (configurationId: String, env: Map<String, String>) -> Long)? = null,
) {
    private class Profile(val id: String, val name: String, val command: List<String>, val sampler: String, val sessionId: String, val process: Process?)

    private val profiles = ConcurrentHashMap<String, Profile>()

    fun tools(): List<ProfileTool> = listOf(
        ProfileTool("python-sampler", onPath("python3"), "Python frames from a sampler the program loads at start-up (sys._current_frames)."),
        ProfileTool("proc", Files.isDirectory(Path.of("/proc/self/task")), "Any process: each thread's kernel wait function or mapped file, from /proc."),
    )

    /** Starts run configuration [configurationId] under the Python sampler ("proc" attaches to its process instead). */
    suspend fun startConfiguration(configurationId: String, sampler: String): ProfileResponse {
        val launch = launchConfiguration ?: throw ProfilerException(503, "Run configurations cannot be profiled: no runner is joined to the profiler.")
        return if (sampler == "proc") {
            val pid = launch(configurationId, emptyMap())
            add(configurationId, emptyList(), "proc", tracer.attach(pid, null, null, false), null)
        } else {
            val session = tracer.launch("python-sampler", null)
            launch(configurationId, session.launch?.env.orEmpty())
            add(configurationId, emptyList(), "python-sampler", session, null)
        }
    }

    /** Runs [name] [args] in [cwd] and samples it until it exits. */
    suspend fun runCommand(name: String, args: List<String>, cwd: String?, sampler: String): ProfileResponse {
        if (name.isBlank()) throw ProfilerException(400, "Name the command to profile.")
        val chosen = if (sampler == "auto") (if (TraceSessionService.kindOf(Path.of(name).name) == "python") "python-sampler" else "proc") else sampler
        if (chosen != "python-sampler" && chosen != "proc") throw ProfilerException(400, "Unknown sampler \"$sampler\".")
        val command = listOf(name) + args
        val session = if (chosen == "python-sampler") tracer.launch(chosen, null) else null
        val process = runInterruptible(Dispatchers.IO) {
            val builder = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            cwd?.let { builder.directory(Path.of(it).toFile()) }
            session?.launch?.env?.let { builder.environment().putAll(it) }
            try {
                builder.start()
            } catch (e: java.io.IOException) {
                throw ProfilerException(400, "Cannot start $name: ${e.message}")
            }
        }
        return add(Path.of(name).name, command, chosen, session ?: tracer.attach(process.pid(), null, null, false), process)
    }

    fun profiles(): List<ProfileResponse> = profiles.values.sortedBy { it.id }.map { it.response() }

    fun profile(id: String): ProfileResponse = (profiles[id] ?: throw ProfilerException(404, "No profile \"$id\".")).response()

    /** Each profile once a second while it runs, and once more when it has ended. */
    fun liveProfiles(): Flow<ProfileResponse> = flow {
        val sentEnd = HashSet<String>()
        while (true) {
            for (profile in profiles()) {
                if (profile.state == "running" || profile.state == "waiting") emit(profile)
                else if (sentEnd.add(profile.id)) emit(profile)
            }
            delay(1_000)
        }
    }

    private fun add(name: String, command: List<String>, sampler: String, session: TraceSessionResponse, process: Process?): ProfileResponse {
        val profile = Profile(UUID.randomUUID().toString().take(8), name, command, sampler, session.id, process)
        profiles[profile.id] = profile
        return profile.response()
    }

    private fun Profile.response(): ProfileResponse {
        val session = tracer.session(sessionId, "all")
        // A process this service started decides the state: the sampler may still be reading its last lines.
        val exit = process?.takeIf { !it.isAlive }?.exitValue()
        val state = if (exit != null && session.state != "detached") "ended" else session.state
        return ProfileResponse(id, name, command, sampler, sessionId, session.pid ?: process?.pid(), state, exit, session.samples, session.note, session.functions)
    }

    private fun onPath(command: String) = System.getenv("PATH").orEmpty().split(':').any { Files.isExecutable(Path.of(it, command)) }
}
