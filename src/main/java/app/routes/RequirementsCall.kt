package app.routes

import com.altatix.findbugs.requirement.Requirement
import java.nio.file.Path

/** Lists the requirements for the given path, or none when no requirement source is available. */
class RequirementsCall(private val tools: FindBugsTools, private val path: Path) {
    /**
     * A null requirement source yields an empty list, indistinguishable from none found.
     */
    suspend fun runRequirements(): List<Requirement> = tools.runner.requirements()?.listRequirements(path) ?: emptyList()
}
