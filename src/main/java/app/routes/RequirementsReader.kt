package app.routes

import com.altatix.findbugs.requirement.Requirement
import java.nio.file.Files
import java.nio.file.Path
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
}
