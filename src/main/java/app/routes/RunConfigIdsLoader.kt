/*
 * Collects the IDs of run configurations under projectRoot, skipping launch mode "group"; the set
 * drops duplicate IDs.
 */
package app.routes

import java.nio.file.Path

suspend fun AppServer.collectRunConfigIds(projectRoot: Path): Set<String> {
    return runRegistry
        .listConfigurations(projectRoot)
        .filter { it.definition.launch.mode != "group" }
        .map { it.id }
        .toSet()
}
