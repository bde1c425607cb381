/*
 * Wraps the walkthrough manager's fetchActivityDiagram as a suspending function that returns the
 * ActivityDiagram for a string argument.
 */
package app.routes

import com.altatix.client.response.ActivityDiagram
import com.altatix.walkthrough.DefaultWalkthroughManager

internal class WalkthroughDiagramRef(private val target: DefaultWalkthroughManager) : suspend (String) -> ActivityDiagram {
    override suspend fun invoke(p1: String) = target.fetchActivityDiagram(p1)
}
