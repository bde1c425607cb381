package com.altatix.cli.controller.review

import app.routes.AgentClient
import app.routes.CodeService
import app.routes.EnvironmentSetup
import app.routes.FindBugsRunner
import java.nio.file.Path

/**
 * origins and workspace are functions, so their values are read when invoked rather than fixed at
 * construction.
 */
class FindBugsController(
    private val findBugs: FindBugsRunner,
    private val setup: EnvironmentSetup,
    private val agents: AgentClient,
    private val tool: suspend () -> String,
    private val data: Path,
    private val origins: () -> List<String>,
    private val port: Int,
    private val writer: CodeService,
    private val workspace: () -> Path,
    private val serving: suspend (Path) -> Map<Long, String>,
    private val switchTo: suspend (String) -> String,
    private val mcpProviders: Set<String>,
) {
    /**
     * hostPattern accepts 1 to 128 letters, digits, dots, underscores, colons or hyphens;
     * allowedHosts is an exact loopback list.
     */
    companion object {
        /** Loopback-only hostnames. */
        private val allowedHosts = setOf("localhost", "127.0.0.1", "[::1]")

        /** A conservative host shape; rejects anything else. */
        val hostPattern = Regex("[A-Za-z0-9._:-]{1,128}")
    }
}
