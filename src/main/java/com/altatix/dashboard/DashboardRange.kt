package com.altatix.dashboard

/** How far back the dashboard reads history: `30d`, `12w`, `6m`, `1y` or `all` (blank means all). */
data class DashboardRange(val days: Int?) {
    /** The `git log --since` argument, or none for the whole history. */
    fun sinceArgs(): List<String> = days?.let { listOf("--since=$it.days.ago") }.orEmpty()

    companion object {
        fun parse(text: String): DashboardRange {
            val t = text.trim().lowercase()
            if (t.isEmpty() || t == "all") return DashboardRange(null)
            val n = t.dropLast(1).toIntOrNull()?.takeIf { it > 0 }
                ?: throw app.routes.ModelException("DASHBOARD_BAD_RANGE", "Unknown range: $text. Use e.g. 30d, 12w, 6m, 1y or all.", 400)
            return when (t.last()) {
                'd' -> DashboardRange(n)
                'w' -> DashboardRange(n * 7)
                'm' -> DashboardRange(n * 30)
                'y' -> DashboardRange(n * 365)
                else -> throw app.routes.ModelException("DASHBOARD_BAD_RANGE", "Unknown range: $text. Use e.g. 30d, 12w, 6m, 1y or all.", 400)
            }
        }
    }
}
