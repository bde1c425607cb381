/*
 * Each field has a default: [ignored] starts true and [on] false.
 */
package com.altatix.client.request

// Bodies of the structure routes' POSTs.

data class ProjectIgnoreRequest(val dir: String = "", val ignored: Boolean = true)

data class ProjectSyncRequest(val id: String = "")

data class ServerRunRequest(val project: String = "", val language: String = "", val on: Boolean = false)

/**
 * Takes the same two strings as ServerRunRequest, in the opposite order.
 */
data class ServerInstallRequest(val language: String = "", val project: String = "")
