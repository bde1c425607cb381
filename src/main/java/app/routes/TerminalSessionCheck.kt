/*
 * Adapts a ReplayStore to SessionCheck, passing each call's arguments straight through.
 */
package app.routes

/** Bridges a [ReplayStore]'s answers to [SessionCheck]. */
class TerminalSessionCheck(private val terminal: ReplayStore) : SessionCheck {
    /**
     * Only an exact "terminal" state counts; anything else gives false.
     */
    override fun isTerminal(id: String, realm: String): Boolean = terminal.state(id, realm) == "terminal"

    override fun resolve(token: String, realm: String): String = terminal.resolve(token, realm)
}
