package com.altatix.cache

/** What one cache says of itself, as the caches screen lists it. */
data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Long,
    val bytes: Long,
    val scopes: List<String> = emptyList(),
    val hits: Long = 0,
    val loads: Long = 0,
    val failures: Long = 0,
    val policy: String = "",
)
