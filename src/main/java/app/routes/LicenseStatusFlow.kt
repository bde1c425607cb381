/*
 * Exposes a LicenseStatus flow as a Boolean flow. Each collect call collects the source again
 * through LicenseStatusCollector, which emits only the valid flags.
 */
package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.altatix.cli.license.LicenseStatus

class LicenseStatusFlow(private val statuses: Flow<LicenseStatus>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        statuses.collect(LicenseStatusCollector(collector))
    }
}
