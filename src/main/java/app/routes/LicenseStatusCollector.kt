/*
 * Adapts a Boolean collector to take LicenseStatus values, passing on only each status's valid
 * flag.
 */
package app.routes

import com.altatix.cli.license.LicenseStatus

import kotlinx.coroutines.flow.FlowCollector

class LicenseStatusCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<LicenseStatus> {
    override suspend fun emit(value: LicenseStatus) {
        collector.emit(value.valid)
    }
}
