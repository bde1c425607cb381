package app.routes

import com.altatix.git.history.GitFileChange
import java.nio.file.Path

/**
 * Defers constructing the real change source until the first call; falls back
 * to the default store when the factory yields nothing.
 */
class LazyChangeSource(private val factory: () -> CacheStats?) : ChangeStore {
    /**
     * The factory runs at most once, on the first load or save. A null result sends every later
     * call to ChangeStore.empty().
     */
    private val delegate: ChangeStore by lazy {
        factory()?.let { GitChangeStore(GitChangeStore.storeFor(it)) } ?: ChangeStore.empty()
    }

    override fun loadChanges(path: Path, commitIds: Collection<String>) =
        delegate.loadChanges(path, commitIds)

    override fun saveChanges(path: Path, changesByCommit: Map<String, List<GitFileChange>>) =
        delegate.saveChanges(path, changesByCommit)
}
