package app.routes

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.CppServerOptions
import java.nio.file.Files
import java.nio.file.Path

/**
 * The build folders of a C/C++ project: those holding a compile_commands.json or a CMakeCache.txt.
 * The user's choice among them is kept in the project's marker folder (the app's own folder for
 * the project), so nothing is written into the project.
 */
object BuildDirs {
    private val markers = listOf("compile_commands.json", "CMakeCache.txt")
    private const val CHOICE_FILE = "build-dir"

    // Build folders sit near the top; hidden folders and node_modules hold none worth offering.
    private const val DEPTH = 4

    fun list(project: Path): List<Path> = mutableListOf<Path>().also { if (Files.isDirectory(project)) collect(project, DEPTH, it) }

    private fun collect(dir: Path, depth: Int, into: MutableList<Path>) {
        if (markers.any { Files.isRegularFile(dir.resolve(it)) }) into.add(dir)
        if (depth == 0) return
        val children = Files.list(dir).use { entries ->
            entries.filter { Files.isDirectory(it) && !it.fileName.toString().startsWith(".") && it.fileName.toString() != "node_modules" }.sorted().toList()
        }
        children.forEach { collect(it, depth - 1, into) }
    }

    /** The folder the user chose, while it still exists. */
    fun configuredFor(project: Path, markerBuildDir: Path): Path? {
        val choice = markerBuildDir.resolve(CHOICE_FILE)
        if (!Files.isRegularFile(choice)) return null
        return project.resolve(Files.readString(choice).trim()).normalize().takeIf { Files.isDirectory(it) }
    }

    /** The chosen folder, else the first one with a compilation database, else the first found. */
    fun defaultFor(project: Path, markerBuildDir: Path): Path? {
        configuredFor(project, markerBuildDir)?.let { return it }
        val found = list(project)
        return found.firstOrNull { Files.isRegularFile(it.resolve("compile_commands.json")) } ?: found.firstOrNull()
    }

    /** Keeps [selected] (relative to the project) as the choice; null drops the choice. */
    fun save(projectRoot: Path, markerBuildDir: Path, selected: Path?) {
        val choice = markerBuildDir.resolve(CHOICE_FILE)
        if (selected == null) {
            Files.deleteIfExists(choice)
            return
        }
        Files.createDirectories(markerBuildDir)
        Files.writeString(choice, projectRoot.relativize(selected).toString().ifEmpty { "." })
    }
}

/** The options the C/C++ language server is started with, kept beside the build-folder choice. */
object CppOptionsStore {
    private const val FILE = "clangd-options.json"

    fun load(buildDir: Path): CppServerOptions {
        val file = buildDir.resolve(FILE)
        return if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readAllBytes(file), CppServerOptions::class.java) else CppServerOptions()
    }

    fun save(buildDir: Path, options: CppServerOptions) {
        Files.createDirectories(buildDir)
        Files.writeString(buildDir.resolve(FILE), Json.write(options))
    }

    /** A project's own .clangd file overrides the options the server is started with. */
    fun hasOptions(project: Path): Boolean = Files.isRegularFile(project.resolve(".clangd"))
}
