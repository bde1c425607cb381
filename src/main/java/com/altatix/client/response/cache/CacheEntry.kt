/*
 * Data carriers for a caches report: one record per cache, and a response listing them with
 * storage totals.
 */
package com.altatix.client.response.cache

data class CacheEntry(
    val name: String,
    val kind: String,
    val entries: Long,
    val bytes: Long,
    val scopes: List<String>,
    val hits: Long,
    val loads: Long,
    val failures: Long,
    val policy: String,
)

data class CachesResponse(
    val entries: List<CacheEntry>,
    val path: String?,
    val storageBytes: Long,
    val totalEntries: Long,
)
