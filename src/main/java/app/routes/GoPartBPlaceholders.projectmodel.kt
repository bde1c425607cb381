package com.altatix.projectmodel.go

// Placeholders for Go part B (branch issue9-gob); the lead deletes the GoPartBPlaceholders*.kt files at merge.
data class GoVulnTraceFrame(val module: Any?, val pkg: Any?, val function: Any?, val file: Any?, val line: Any?)
data class GoVulnFinding(val osvId: Any?, val summary: Any?, val aliases: Any?, val module: Any?, val foundVersion: Any?, val fixedVersion: Any?, val reachability: Any?, val trace: List<GoVulnTraceFrame>)
data class GoVulnReport(val reachableCount: Any?, val importedCount: Any?, val moduleOnlyCount: Any?, val findings: List<GoVulnFinding>)
object GoVulncheckParser { fun parse(output: String): GoVulnReport = TODO("Go part B") }
