/*
 * Hands out the suspend DirectorResult transformer returned by the AppServer's bazelTools call.
 */
package app.routes

import com.altatix.scenedirector.DirectorResult

class CombinerRef(private val receiver: AppServer) {
    fun getCombiner(): suspend (DirectorResult) -> DirectorResult {
        return receiver.bazelTools()
    }
}
