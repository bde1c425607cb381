package com.altatix.client.request

/** The repository to work on, relative to the open folder; null or blank goes back to the folder's own. */
data class GitRepositoryRequest(val repo: String? = null)
