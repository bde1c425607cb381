package app.routes

import com.altatix.findbugs.requirement.Requirement
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/**
 * The requirements the person gave for a folder, under `<dir>/requirements`: a file requirement is
 * read afresh from the folder, so it shows the file as it is now.
 */
class RequirementsReader(private val dir: Path) {
    suspend fun listRequirements(folder: Path): List<Requirement> = runInterruptible(Dispatchers.IO) {
        val file = dir.resolve("requirements").resolve("${FindBugsFiles.folderKey(folder)}.json")
        FindBugsFiles.read(file, object : TypeReference<List<Requirement>>() {}).orEmpty().map { requirement ->
            val source = requirement.file?.let { folder.resolve(it).normalize() }
            if (source != null && source.startsWith(folder) && Files.isRegularFile(source)) {
                requirement.copy(text = Files.readString(source))
            } else {
                requirement
            }
        }
    }

    /** Pasted text is kept as it is; a later edit is a new requirement. */
    suspend fun addText(folder: Path, text: String, title: String?): Requirement =
        add(folder, Requirement(UUID.randomUUID().toString().take(8), title ?: text.lineSequence().first().take(80), text = text))

    /** A file of the folder, read afresh each time the list is read. */
    suspend fun addFile(folder: Path, file: String, title: String?): Requirement {
        val source = folder.resolve(file).normalize()
        if (!source.startsWith(folder) || !Files.isRegularFile(source)) {
            throw FindBugsException(400, "$file is not a file of the folder.")
        }
        return add(folder, Requirement(UUID.randomUUID().toString().take(8), title ?: source.fileName.toString(), file = folder.relativize(source).toString()))
    }

    suspend fun removeRequirement(folder: Path, id: String): Boolean = runInterruptible(Dispatchers.IO) {
        val kept = read(folder)
        FindBugsFiles.write(file(folder), kept.filter { it.id != id })
        kept.any { it.id == id }
    }

    private suspend fun add(folder: Path, requirement: Requirement): Requirement = runInterruptible(Dispatchers.IO) {
        FindBugsFiles.write(file(folder), read(folder) + requirement)
        requirement
    }

    private fun read(folder: Path): List<Requirement> =
        FindBugsFiles.read(file(folder), object : TypeReference<List<Requirement>>() {}).orEmpty()

    private fun file(folder: Path): Path = dir.resolve("requirements").resolve("${FindBugsFiles.folderKey(folder)}.json")
}
