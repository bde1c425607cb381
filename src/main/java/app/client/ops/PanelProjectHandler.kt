/*
 * Indexes a panel project by passing its path and project id to the app's index service.
 */
package app.client.ops

import com.altatix.compiler.structure.panel.PanelProject
import java.nio.file.Path

class PanelProjectHandler(
    private val appState: AppState,
) {
    suspend fun handleProject(path: Path, project: PanelProject) {
        appState.indexService.index(path, project.id)
    }
}
