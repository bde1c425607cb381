package com.altatix.workspace

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/** Which files of a folder the index reads, and how it reads them from disk or from git. */
internal object SourceFiles {
    private val skippedFolders = setOf("node_modules", "build", "target", "dist", "out", "vendor", "__pycache__")
    private const val MAX_BYTES = 1_048_576

    /**
     * The folder's files, relative with '/': git's list (tracked and untracked, ignored ones left
     * out) inside a work tree, else a walk that skips build and hidden folders.
     */
    fun list(folder: Path): List<String> {
        val listed = git(folder, "ls-files", "-z", "--cached", "--others", "--exclude-standard")
            ?.split('\u0000')?.filter { it.isNotEmpty() && Files.isRegularFile(folder.resolve(it)) }
        val files = listed ?: Files.walk(folder).use { walk ->
            walk.filter { path -> Files.isRegularFile(path) && folder.relativize(path).none { it.name.startsWith(".") || it.name in skippedFolders } }
                .map { folder.relativize(it).joinToString("/") }
                .toList()
        }
        return files.filter(::wanted).sorted()
    }

    /** Git's files also skip the build folders and hidden files. */
    private fun wanted(path: String): Boolean = path.split('/').none { it.startsWith(".") || it in skippedFolders }

    /** The file's bytes, or null for a binary file or one over 1 MiB. */
    fun readText(file: Path): ByteArray? {
        if (Files.size(file) > MAX_BYTES) return null
        return Files.readAllBytes(file).takeUnless(::isBinary)
    }

    private fun isBinary(bytes: ByteArray): Boolean = (0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() }

    /** The text files of [commit], read with one `git cat-file --batch`. */
    fun atRevision(folder: Path, commit: String): List<Pair<String, ByteArray>> {
        val paths = git(folder, "ls-tree", "-r", "-z", "--name-only", commit)
            ?.split('\u0000')?.filter { it.isNotEmpty() && wanted(it) } ?: return emptyList()
        val process = ProcessBuilder("git", "-C", folder.toString(), "cat-file", "--batch")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Writing runs beside reading, so a large batch cannot fill both pipes.
        val writer = Thread { process.outputStream.bufferedWriter().use { out -> paths.forEach { out.write("$commit:$it\n") } } }
        writer.start()
        val input = process.inputStream.buffered()
        val result = mutableListOf<Pair<String, ByteArray>>()
        for (path in paths) {
            val header = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
                .map(Int::toChar).joinToString("")
            val size = header.split(' ').getOrNull(2)?.toIntOrNull() ?: continue
            val bytes = input.readNBytes(size)
            input.read()
            if (size <= MAX_BYTES && !isBinary(bytes)) result += path to bytes
        }
        writer.join()
        process.waitFor(30, TimeUnit.SECONDS)
        return result
    }

    /** Git's output, or null when git fails here (no git, or not a work tree). */
    fun git(folder: Path, vararg args: String): String? = runCatching {
        if (!folder.isDirectory()) return null
        val process = ProcessBuilder(listOf("git", "-C", folder.toString()) + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = ByteArrayOutputStream()
        process.inputStream.use { it.copyTo(output) }
        if (process.waitFor() == 0) output.toString(Charsets.UTF_8) else null
    }.getOrNull()
}
