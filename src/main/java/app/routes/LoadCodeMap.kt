/*
 * Suspends to fetch the session's code map, which may be null.
 */
package app.routes

import com.altatix.codemap.CodeMap

private class LoadCodeMap(
    private val session: ReviewSession,
) {
    suspend fun runSuspend(): CodeMap? = session.codeMapManager.getCodeMap()
}
