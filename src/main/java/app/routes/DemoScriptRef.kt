/*
 * Exposes the demo manager's scriptLines for a given script as a plain list of names.
 */
package app.routes

import com.altatix.client.request.DemoScript
import com.altatix.demo.DefaultDemoManager

internal class DemoScriptRef(private val manager: DefaultDemoManager) {
    fun listScriptNames(script: DemoScript): List<String> = manager.scriptLines(script)
}
