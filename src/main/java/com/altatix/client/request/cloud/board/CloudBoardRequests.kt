package com.altatix.client.request.cloud.board

/** Body of POST /api/cloud/boards: a board over one cloud connection's service. */
data class CloudBoardCreateRequest(
    val root: String? = null,
    val title: String? = null,
    val connectionId: String? = null,
    val service: String? = null,
)

/** A read over a time [window] ("1h", "24h"…); the inline form may also name the connection and metrics. */
data class CloudBoardReadRequest(
    val window: String? = null,
    val connectionId: String? = null,
    val metrics: List<String> = emptyList(),
)

data class CloudBoardUpdateRequest(val title: String? = null)

/** Panel positions, by panel id. */
data class CloudBoardLayoutRequest(val panels: List<CloudPanelPlace> = emptyList())

data class CloudPanelPlace(val id: String = "", val x: Int = 0, val y: Int = 0, val width: Int = 6, val height: Int = 4)

data class CloudPanelRequest(val title: String? = null, val metric: String? = null, val resource: String? = null)

data class CloudPanelUpdateRequest(val title: String? = null, val metric: String? = null)
