/*
 * One request body: a list of ids, empty by default.
 */
package com.altatix.client.request

data class NotificationReadRequest(val ids: List<String> = emptyList())
