package com.altatix.apidoc

import app.routes.CallChainFetcher

/** SKELETON: the OpenAPI document assembled from the open folder's code. */
class ApiDocManager(private val workspace: CallChainFetcher) {
    class Assembled(val document: Map<String, Any>)

    fun fingerprint(): String = TODO()
    suspend fun assemble(): Assembled = TODO()
}
