/*
 * Same call as TextFetcher: returns the String from CliLauncher.writeLaunchersAsync after
 * suspending.
 */
package app.routes

internal class TextFetcherAlt(
    private val receiver: CliLauncher,
) {
    suspend fun fetchTextAlt(): String = receiver.writeLaunchersAsync()
}
