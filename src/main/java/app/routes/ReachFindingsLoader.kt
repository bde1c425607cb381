package app.routes

import com.altatix.codemap.health.findings.CodeFinding

/**
 * Every verdict becomes one finding with severity "nit"; an empty verdict list gives an empty
 * list, not null.
 */
internal class ReachFindingsLoader(private val server: AppServer) {

    // Turns each reachability verdict into a "not-reached" finding. Null when there is no index
    // or it holds no verdict list.
    suspend fun load(): List<CodeFinding>? = server.classDiagrams.index()?.verdicts()?.map { v ->
        CodeFinding(
            rule = "reachability",
            check = "not-reached",
            title = "Nothing reaches it",
            file = v.symbol.path,
            line = v.symbol.startLine,
            message = "${v.symbol.qualified}: ${v.reason}",
            severity = "nit",
        )
    }
}
