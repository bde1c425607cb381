/*
 * Exposes IosRunState.describe as a String label getter that does not suspend.
 */
package app.routes

import com.altatix.bugreview.test.ios.IosRunState

internal class RunStateLabel(
    private val receiver: IosRunState,
) {
    fun runStateLabel(): String = receiver.describe()
}
