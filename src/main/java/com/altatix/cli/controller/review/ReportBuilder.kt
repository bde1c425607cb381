package com.altatix.cli.controller.review

import app.routes.DeviceLister
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class ReportBuilder(private val controller: FindBugsController, private val context: RoutingContext) {
    suspend fun buildReport(scope: CoroutineScope): Map<String, List<Any>> {
        // Both lookups start before either is awaited, so they run concurrently.
        val appsDeferred = scope.async { controller.originPorts(context.call) }
        val devicesDeferred = scope.async { DeviceLister.listDevices() }
        val apps = appsDeferred.await()
        // Origins match apps one-to-one, in the same order.
        val origins = apps.map { it.url }
        val devices = devicesDeferred.await()
        return mapOf("origins" to origins, "apps" to apps, "devices" to devices)
    }
}
