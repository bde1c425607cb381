/*
 * Accepts a command only if it matches what the scanner resolves for the path, and returns that
 * resolved value; otherwise returns null.
 */
package app.routes

import java.nio.file.Path

internal class ShellCommandResolver(
    private val executor: ProjectScanner,
) : CommandResolver {
    override val available: Boolean = true

    override suspend fun validateCommand(command: String, path: Path): String? {
        val resolved = executor.resolve(path)
        return resolved.takeIf { CommandMatcher.matches(command, it) }
    }
}
