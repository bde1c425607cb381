package com.altatix.client.response

import java.time.LocalDate

/** One day's cost of one cloud service. */
data class CloudUsageRow(val day: LocalDate, val service: String, val cost: Double)

/** The cost of the usage rows between [from] and [to] (null when there are none), per service. */
data class CloudUsageResponse(val from: LocalDate?, val to: LocalDate?, val rows: Int, val total: Double, val services: Map<String, Double>)
