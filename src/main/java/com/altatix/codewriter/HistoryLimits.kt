package com.altatix.codewriter

/** How long, and how much, local history is kept; limits that would keep nothing are refused. */
data class HistoryLimits(val days: Int, val megabytes: Int) {
    init {
        require(days in 1..365) { "Keep the history for 1 to 365 days." }
        require(megabytes in 1..10_240) { "Keep 1 to 10240 MB of history." }
    }

    companion object {
        val DEFAULT = HistoryLimits(days = 7, megabytes = 100)
    }
}
