/*
 * Exposes a Startable's start method as a plain no-argument function value.
 */
package app.client.ops

internal class StartCallbackRef(
    private val receiver: Startable,
) : () -> Unit {
    fun invokeStart() {
        receiver.start()
    }

    override fun invoke() = invokeStart()
}
