/*
 * Loads a SceneScript by name through SceneClient.load, suspending until it returns.
 */
package app.routes

import com.altatix.scene.script.SceneScript

internal class SceneScriptLoader(
    private val receiver: SceneClient,
) {
    suspend fun loadScene(
        name: String,
    ): SceneScript = receiver.load(name)
}
