/*
 * Runs the built jar as a separate JVM process for each CLI command and checks exit codes, stdout,
 * stderr and files written under a temporary WTFCODE_HOME. Short commands go through run, which
 * closes stdin and reads both output streams to the end before waiting. serve is launched with
 * start and polled through awaitServing until its license-status route answers 200, and it is
 * destroyed in a finally block where the test does not wait for it to exit. No license key exists
 * in these runs, so licensed commands report the missing key. Some tests depend on the machine:
 * target/wtfcode.jar must be built, and the ffmpeg test expects a particular FFmpeg on PATH.
 */
package com.altatix.cli

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Every command of the CLI, run from the jar as a user runs it. */
class MainIT {
    /**
     * Passed to every process as WTFCODE_HOME, so tests can look for what the commands store
     * there: workspaces, startup and ffmpeg.
     */
    @TempDir
    lateinit var home: Path

    @TempDir
    lateinit var folder: Path

    /**
     * The path of the JVM running the tests, so the jar runs on the same Java; get() throws if the
     * platform does not report the command.
     */
    private val java = ProcessHandle.current().info().command().get()
    /**
     * Resolved against the working directory, so the jar must already be built at
     * target/wtfcode.jar.
     */
    private val jar = Path.of("target/wtfcode.jar").toAbsolutePath().toString()

    private class Run(val exit: Int, val out: String, val err: String)

    /**
     * env is applied after WTFCODE_HOME is set, so a caller's map can also override it.
     */
    private fun start(vararg args: String, env: Map<String, String> = emptyMap()): Process =
        ProcessBuilder(listOf(java, "-jar", jar) + args)
            .apply { environment()["WTFCODE_HOME"] = home.toString(); environment().putAll(env) }
            .start()

    private fun run(vararg args: String, env: Map<String, String> = emptyMap()): Run {
        val process = start(*args, env = env)
        // Closing stdin at once means a command that reads input sees end of stream rather than
        // waiting.
        process.outputStream.close()
        // Both streams are read to their end before waitFor, so the wait only begins once the
        // process has closed its output.
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        // Fails the test, naming the command, if the process is still running 120 seconds after
        // its output ended.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "wtfcode ${args.joinToString(" ")} did not end")
        return Run(process.exitValue(), out, err)
    }

    /**
     * Throws while nothing listens on the port; awaitServing turns that into another attempt.
     */
    private fun get(port: Int, path: String): HttpResponse<String> =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(), HttpResponse.BodyHandlers.ofString())

    /** Waits until the server on [port] answers. */
    private fun awaitServing(port: Int, process: Process) {
        // Up to 200 attempts 100 ms apart, about 20 seconds plus request time. The isAlive check
        // after each failed attempt ends the wait early, with the server's stderr in the message,
        // if the process died.
        repeat(200) {
            if (runCatching { get(port, "/api/license/status").statusCode() }.getOrNull() == 200) return
            check(process.isAlive) { "the server ended: " + process.errorStream.bufferedReader().readText() }
            Thread.sleep(100)
        }
        error("the server never answered")
    }

    /**
     * Binding port 0 makes the OS pick a free port, which is released at once so the server under
     * test can bind it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `no command or an unknown one prints the usage with exit 2`() {
        // Both an empty argument list and an unknown command must print the usage on stderr and
        // exit 2.
        for (args in listOf(arrayOf(), arrayOf("nope"))) {
            val run = run(*args)
            assertEquals(2, run.exit)
            assertTrue(run.err.startsWith("Usage:"), run.err)
        }
    }

    @Test
    fun `license status tells the gate's message, and license alone is a usage error`() {
        val status = run("license", "status")
        assertEquals(0, status.exit)
        // With no public key under home, status still exits 0 and prints why no license is active.
        assertEquals("The license public key is missing.", status.out.trim())
        assertEquals(2, run("license").exit)
    }

    @Test
    fun `grammars are available, exported copies too, and a broken one is named`() {
        val all = run("grammars")
        assertEquals(0, all.exit)
        // The output names exactly six grammars in this order.
        assertEquals("All 6 grammars are available: java, kotlin, python, javascript, typescript, go", all.out.trim())
        val exported = run("grammars", "--export", folder.toString())
        assertEquals(0, exported.exit, exported.err)
        assertTrue(exported.out.contains("available in $folder"), exported.out)

        // A copy that cannot be written (a folder stands in its place) is named with why.
        val javaCopy = Files.list(folder.resolve("lib")).use { copies -> copies.map { it.fileName.toString() }.filter { it.contains("tree-sitter-java.") }.findFirst().get() }
        val broken = home.resolve("broken")
        Files.createDirectories(broken.resolve("lib").resolve(javaCopy).resolve("in-the-way"))
        val missing = run("grammars", "--export", broken.toString())
        // The failed copy gives exit 1, and stderr names the java grammar with the reason.
        assertEquals(1, missing.exit)
        assertTrue(missing.err.startsWith("Unavailable: java (could not copy it"), missing.err)
    }

    @Test
    fun `find-bugs runs before the license gate and passes its exit codes on`() {
        val help = run("find-bugs", "--help")
        assertEquals(0, help.exit)
        assertTrue(help.out.isNotBlank() || help.err.isNotBlank())
        assertEquals(2, run("find-bugs", "nope").exit)
        // Even without a license, the exit code 3 from hunt over the empty folder reaches the
        // caller unchanged.
        assertEquals(3, run("find-bugs", "hunt", folder.toString()).exit)
    }

    @Test
    fun `scan and search report the license first`() {
        for (args in listOf(arrayOf("scan", folder.toString()), arrayOf("search", folder.toString()))) {
            val run = run(*args)
            // Both commands stop at the license before doing any work: exit 1 with the message on
            // stderr.
            assertEquals(1, run.exit)
            assertEquals("The license public key is missing.", run.err.trim())
        }
    }

    @Test
    fun `serve opens the folder, answers the license status, guards the API and serves raw files`() {
        Files.writeString(folder.resolve("hello.txt"), "hi there")
        val port = freePort()
        val server = start("serve", folder.toString(), "--port", port.toString())
        try {
            awaitServing(port, server)
            // /api/license/status answered 200 in awaitServing, but /api/status gives 402 without
            // a license, while /raw still serves the opened folder's file.
            assertEquals(402, get(port, "/api/status").statusCode())
            assertEquals("hi there", get(port, "/raw/hello.txt").body())
            // A second serve on the same port cannot bind and must exit 1 with the address in the
            // message.
            val taken = run("serve", "--port", port.toString())
            assertEquals(1, taken.exit)
            assertTrue(taken.err.contains("Could not bind 127.0.0.1:$port"), taken.err)
            // The folder was opened in the index: it has a store under the data folder.
            repeat(100) { if (Files.isDirectory(home.resolve("workspaces"))) return@repeat; Thread.sleep(100) }
            assertTrue(Files.isDirectory(home.resolve("workspaces")))
        } finally {
            server.destroy()
        }
    }

    @Test
    fun `serve takes a port in range only, and --port alone names no folder`() {
        // 80 lies below the allowed range and 70000 above it; both are usage errors with exit 2.
        for (port in listOf("80", "70000")) {
            val run = run("serve", "--port", port)
            assertEquals(2, run.exit)
            assertEquals("Port must be between 1024 and 65535", run.err.trim())
        }
        val port = freePort()
        val server = start("serve", "--port", port.toString())
        try {
            awaitServing(port, server)
            // The half-second wait gives a late workspace store the time to appear, which must not
            // happen when serve names no folder.
            Thread.sleep(500)
            assertTrue(!Files.exists(home.resolve("workspaces")))
        } finally {
            server.destroy()
        }
    }

    @Test
    fun `serve stops when stdin closes`() {
        val port = freePort()
        val server = start("serve", "--port", port.toString(), "--exit-when-stdin-closes")
        awaitServing(port, server)
        // With --exit-when-stdin-closes, closing the server's stdin must end it with exit 0 within
        // 30 seconds.
        server.outputStream.close()
        assertTrue(server.waitFor(30, TimeUnit.SECONDS))
        assertEquals(0, server.exitValue())
    }

    @Test
    fun `serve stops by itself after a minute with nobody using it`() {
        val port = freePort()
        // WTFCODE_IDLE_EXIT=1 gives the one-minute limit named in the expected message; the
        // 150-second wait leaves room beyond that minute.
        val server = start("serve", "--port", port.toString(), env = mapOf("WTFCODE_IDLE_EXIT" to "1"))
        awaitServing(port, server)
        assertTrue(server.waitFor(150, TimeUnit.SECONDS), "the idle server kept running")
        assertEquals(0, server.exitValue())
        assertTrue(server.errorStream.bufferedReader().readText().contains("wtfcode stopped: nobody used it for 1 minute (WTFCODE_IDLE_EXIT=1)."))
    }

    @Test
    fun `warm starts once and exits, and serve records the startup archive with Java 25`() {
        assertEquals(0, run("warm").exit)
        val port = freePort()
        val server = start("serve", "--port", port.toString())
        try {
            awaitServing(port, server)
            val archive = home.resolve("startup/server.aot")
            // Waits up to 600 × 200 ms, two minutes, for the .aot.key file, which the test takes
            // as the sign that server.aot is written. If the archive is still missing, Files.size
            // throws and the test fails.
            repeat(600) { if (Files.isRegularFile(home.resolve("startup/server.aot.key"))) return@repeat; Thread.sleep(200) }
            assertTrue(Files.size(archive) > 0)
        } finally {
            server.destroy()
        }
    }

    @Test
    fun `ffmpeg installs the system's FFmpeg into the data folder, or says it is missing`() {
        // With PATH pointing nowhere, no system FFmpeg can be found; WTFCODE_FFMPEG is set to the
        // empty project folder.
        val missing = run("ffmpeg", env = mapOf("PATH" to "/nonexistent", "WTFCODE_FFMPEG" to folder.toString()))
        assertEquals(1, missing.exit)
        assertTrue(missing.err.startsWith("FFmpeg is not installed here."), missing.err)
        val installed = run("ffmpeg")
        assertEquals(0, installed.exit, installed.err)
        // The expected version text is fixed, so this passes only on a machine whose FFmpeg
        // reports it; the copy must end up under home/ffmpeg.
        assertEquals("FFmpeg b6.1.1 is at ${home.resolve("ffmpeg/ffmpeg")}", installed.out.trim())
    }
}
