/*
 * Each invocation returns the server's scheduler, a suspending function that maps one
 * DirectorResult to another.
 */
package app.routes

import com.altatix.scenedirector.DirectorResult

internal class DirectorPipelineRef(private val target: AppServer) : () -> (suspend (DirectorResult) -> DirectorResult) {
    override fun invoke() = target.getScheduler()
}
