package app.routes

/** What the app holds about the open project while it runs. */
class ProjectState {
    /** The language-server upkeep policy in force for this run (see ServerUpkeep); null until one is applied. */
    @Volatile
    var policy: String? = null
        private set

    fun applyPolicy(policy: String) {
        this.policy = policy
    }
}
