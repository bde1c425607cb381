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

    /** The C/C++ project the language server works on and the environment it runs in; null until one is chosen. */
    @Volatile
    var selected: Pair<ServiceEnvironment, java.nio.file.Path>? = null
        private set

    /** Called after the build folder or the server's options change, so the server starts again from them. */
    fun select(environment: ServiceEnvironment, project: java.nio.file.Path) {
        selected = environment to project
    }

    // The project folder each owner last set Go build options for, so that the Go language
    // server (gopls) is started for it.
    private val recorded = java.util.concurrent.ConcurrentHashMap<String, java.nio.file.Path>()

    fun record(owner: String, path: java.nio.file.Path) {
        recorded[owner] = path
    }
}
