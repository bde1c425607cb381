/*
 * Takes no input, suspends on CliLauncher.writeLaunchersAsync and returns its String.
 */
package app.routes

internal class TextFetcher(
    private val receiver: CliLauncher,
) {
    suspend fun fetchText(): String = receiver.writeLaunchersAsync()
}
