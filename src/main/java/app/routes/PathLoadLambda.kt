/*
 * Hands the ids to TraceStore.loadPath and returns its nullable Path as is.
 */
package app.routes

import java.nio.file.Path

internal suspend fun runSuspend(store: TraceStore, ids: List<String>): Path? = store.loadPath(ids)
