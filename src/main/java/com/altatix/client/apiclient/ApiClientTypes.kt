package com.altatix.client.apiclient

import tools.jackson.databind.JsonNode

/**
 * One request of the API client, as sent and as saved in a collection. A [url] that does not start
 * with `http` is relative to the environment's target; `{{name}}` in the url, headers and body is
 * replaced by the environment's (then the collection's) variable of that name.
 */
data class ApiClientSend(
    val id: String? = null,
    val name: String? = null,
    val method: String = "GET",
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val environment: String? = null,
)

/** Runs the requests of a saved collection in order; empty [requests] runs them all. */
data class ApiClientRun(val collection: String = "", val environment: String? = null, val requests: List<String> = emptyList())

/** A named list of saved requests, with variables of its own. */
data class ApiCollection(
    val id: String? = null,
    val name: String = "",
    val requests: List<ApiClientSend> = emptyList(),
    val variables: Map<String, String> = emptyMap(),
)

/** Variables for requests, and the address relative URLs go to when the target is [SendTo.BASE_URL]. */
data class ApiEnvironment(val name: String = "", val baseUrl: String? = null, val variables: Map<String, String> = emptyMap())

data class ApiEnvironments(val environments: List<ApiEnvironment> = emptyList())

/** A request described in words, for the drafter. */
data class ApiRequestDraftAsk(val prompt: String = "")

/** Requests to export as a Postman collection; [auth] is Postman's auth object, passed through. */
data class PostmanExport(
    val name: String = "Requests",
    val requests: List<ApiClientSend> = emptyList(),
    val variables: Map<String, String> = emptyMap(),
    val auth: JsonNode? = null,
)

/**
 * One step of a collection run: `started`, then `response` or `failed` per request, then `finished`.
 * A response is [passed] when it answered with a status below 400.
 */
data class RunEvent(
    val type: String,
    val runId: String,
    val requestId: String? = null,
    val name: String? = null,
    val method: String? = null,
    val url: String? = null,
    val status: Int? = null,
    val durationMs: Long? = null,
    val body: String? = null,
    val error: String? = null,
    val passed: Boolean? = null,
    val total: Int? = null,
    val failed: Int? = null,
)
