// Stand-in for toolchain downloads: language servers, compilers and other tools fetched from their
// makers' sites, and the release feeds that tell their latest versions. This machine reaches no
// such site, so every install or update is refused with the reason, and so is every look-up of a
// latest version; tools already on the PATH are still found and used by the callers.
package stubs.toolchain

import app.routes.ToolchainException

object ToolDownloads {
    /** Always throws: [tool] cannot be downloaded here. */
    fun download(tool: String): Nothing =
        throw ToolchainException(503, "$tool cannot be downloaded here: no download site is reachable. Install it with the system's package manager and put it on the PATH.")

    /** Always throws: no release feed tells [tool]'s latest version here. */
    fun latestVersion(tool: String): String =
        throw ToolchainException(503, "The latest version of $tool is not known here: no release feed is reachable. The system's package manager updates the tools on the PATH.")
}
