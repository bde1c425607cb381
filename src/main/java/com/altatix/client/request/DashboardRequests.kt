/*
 * Request bodies for the dashboard's author, branch, GitHub account and agent-note calls; every
 * field has a default value, most of them empty or null.
 */
package com.altatix.client.request

data class AuthorInsightsRequest(val prompt: String? = null)

data class AuthorReviewRequest(val prompt: String? = null, val fresh: Boolean = false)

data class AuthorChatRequest(val question: String = "", val history: List<String> = emptyList(), val about: String? = null)

data class DashboardBranchRequest(val name: String = "")

data class GitHubAccountRequest(val login: String = "")

data class AgentNoteRequest(val text: String = "")

data class AgentNoteDraftRequest(val prompt: String? = null)
