/*
 * Saves a panel by passing the target path and only the panel's id to apiDocsReader.
 */
package app.routes

import com.altatix.compiler.structure.panel.PanelProject

import java.nio.file.Path

class PanelSaveJob(private val appServer: AppServer) {
    suspend fun savePanel(path: Path, panel: PanelProject) {
        appServer.apiDocsReader.save(path, panel.id)
    }
}
