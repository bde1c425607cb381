// Stand-in for the coding-agent CLIs (Claude Code's `claude` and the like) the editor lists to hand
// work to. None can be installed on this machine, so it lists none.
package app.routes

class AgentService {
    fun listAgents(): List<String> = emptyList()
}
