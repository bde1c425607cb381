/*
 * Captures a screenshot from the current workspace's agent browser. It returns null as soon as the
 * path, the opened browser or its session is missing.
 */
package app.routes

import com.altatix.agent.browser.AgentBrowser

class ScreenshotProvider(private val appServer: AppServer) {
    suspend fun screenshot(): ByteArray? {
        val path = appServer.frontDoors.currentWorkspacePath() ?: return null
        val browser: AgentBrowser = appServer.authService.open(path) ?: return null
        val session = browser.browser ?: return null
        return session.captureScreenshot()
    }
}
