/*
 * Keeps a JVM ahead-of-time class cache archive in the home directory's startup folder, valid only
 * for the VM version, filtered flags and class path files that produced it. warmArchive checks
 * isUsable and then isKeyCurrent, and only rebuilds when the stored fingerprint is missing or
 * stale. A rebuild launches a child JVM with -XX:AOTCacheOutput running the warm command, then
 * moves its .new output over the archive before the key file is written.
 */
package app.routes

import com.altatix.cache.CacheReport
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class AotStartupCache(
    home: Path,
    private val javaExecutable: Path? = ProcessHandle.current().info().command().map(Path::of).orElse(null),
    private val classpath: String = System.getProperty("java.class.path").orEmpty(),
    private val jvmFlags: List<String> = ManagementFactory.getRuntimeMXBean().inputArguments,
    private val vmVersion: String = System.getProperty("java.vm.version").orEmpty(),
    private val processRunner: (List<String>, Path) -> Boolean = Companion::runProcess,
) {
    private val startupDir = home.resolve("startup")
    private val archiveFile = startupDir.resolve("server.aot")
    private val keyFile = startupDir.resolve("server.aot.key")
    private val newArchiveFile = startupDir.resolve("server.aot.new")
    private val classPathFiles = classpath.split(File.pathSeparator)
        .filter(String::isNotBlank)
        .map(Path::of)

    // Only usable when every class path entry is a plain file and no agent or debug flag is active.
    fun isUsable(): Boolean =
        javaExecutable != null &&
            classPathFiles.isNotEmpty() &&
            classPathFiles.all { Files.isRegularFile(it) } &&
            jvmFlags.none { flag -> debugFlags.any { flag.startsWith(it) } }

    /**
     * Hashes the VM version, the filtered JVM flags, and each class path entry's path, size and
     * modification time, one newline-terminated line each, so replacing any jar or changing a kept
     * flag yields a different hex string.
     */
    fun computeFingerprint(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("$vmVersion\n".toByteArray())
        filterFlags(jvmFlags).forEach { flag -> digest.update("$flag\n".toByteArray()) }
        classPathFiles.forEach { path ->
            val size = runCatching { Files.size(path) }.getOrDefault(-1L)
            val mtime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(-1L)
            digest.update("$path $size $mtime\n".toByteArray())
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * The archive must exist and the trimmed key file must equal a freshly computed fingerprint;
     * an unreadable key file gives null and so never matches.
     */
    fun isKeyCurrent(): Boolean =
        Files.isRegularFile(archiveFile) &&
            runCatching { Files.readString(keyFile).trim() }.getOrNull() == computeFingerprint()

    fun warmArchive(): Boolean {
        if (!isUsable()) return false
        if (isKeyCurrent()) return true
        // Stale artifacts are removed first, so a failed warm-up leaves no archive rather than an
        // outdated one.
        deleteArtifacts()
        // This scratch directory goes to processRunner, and the default runner exposes it as
        // WTFCODE_HOME; finally walks it and deletes deepest paths first so directories are empty
        // when removed.
        val temp = Files.createTempDirectory("wtfcode-warm")
        return try {
            Files.createDirectories(startupDir)
            val command = buildList {
                add(javaExecutable.toString())
                addAll(filterFlags(jvmFlags))
                add("-XX:AOTCacheOutput=$newArchiveFile")
                add("-cp")
                add(classpath)
                add("com.altatix.cli.MainKt")
                add("warm")
            }
            // A zero exit alone is not enough: the output file must also exist and be non-empty.
            if (processRunner(command, temp) && Files.isRegularFile(newArchiveFile) && Files.size(newArchiveFile) > 0) {
                Files.move(newArchiveFile, archiveFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                // The key is written only after the move, so if writing it fails, isKeyCurrent
                // returns false and the next call rebuilds.
                Files.writeString(keyFile, computeFingerprint())
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        } finally {
            runCatching { Files.deleteIfExists(newArchiveFile) }
            runCatching {
                Files.walk(temp).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach { path -> Files.deleteIfExists(path) } }
            }
        }
    }

    fun deleteArtifacts() {
        listOf(archiveFile, keyFile, newArchiveFile).forEach { path ->
            runCatching { Files.deleteIfExists(path) }
        }
    }

    /**
     * Registers under "Startup record" a report built lazily on each request, with deleteArtifacts
     * as the clearing action.
     */
    fun report(cache: CacheClient) {
        cache.register(
            "Startup record",
            { buildReport(this) },
            this::deleteArtifacts,
        )
    }

    // Drops AOT/CDS flags and agent/debug flags so they are neither passed on nor fingerprinted.
    private fun filterFlags(flags: List<String>): List<String> =
        flags.filter { flag -> (aotFlags + debugFlags).none { flag.startsWith(it) } }

    companion object {
        private val aotFlags = listOf("-XX:AOTCache", "-XX:AOTMode", "-XX:AOTConfiguration", "-XX:SharedArchiveFile", "-XX:+AutoCreateSharedArchive")
        private val debugFlags = listOf("-agentlib:", "-agentpath:", "-javaagent:", "-Xdebug", "-Xrunjdwp", "-XX:StartFlightRecording", "-XX:+FlightRecorder")

        private fun buildReport(cache: AotStartupCache): CacheReport {
            // A missing archive reports zero entries and zero bytes.
            val exists = Files.isRegularFile(cache.archiveFile)
            return CacheReport(
                name = "Startup record",
                kind = "disk",
                entries = if (exists) 1L else 0L,
                bytes = if (exists) Files.size(cache.archiveFile) else 0L,
                policy = "this build's · made again on the next start",
            )
        }

        private fun runProcess(command: List<String>, temp: Path): Boolean {
            // When /usr/bin/nice is executable, the child runs at niceness 19, the lowest
            // priority; otherwise the command runs unchanged.
            val nice = Path.of("/usr/bin/nice").takeIf(Files::isExecutable)
            val actual = if (nice != null) listOf(nice.toString(), "-n", "19") + command else command
            val process = ProcessBuilder(actual)
                .apply { environment()["WTFCODE_HOME"] = temp.toString() }
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // A child still running after five minutes is killed and counted as a failure.
            if (!process.waitFor(5, TimeUnit.MINUTES)) {
                process.destroyForcibly()
                return false
            }
            return process.exitValue() == 0
        }
    }
}
