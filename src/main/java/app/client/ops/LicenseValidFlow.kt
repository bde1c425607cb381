/*
 * Turns a LicenseStatus flow into a Boolean validity flow. Each collect call collects the source
 * through a new LicenseStatusCollector.
 */
package app.client.ops

import com.altatix.cli.license.LicenseStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LicenseValidFlow(
    private val flow: Flow<LicenseStatus>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(LicenseStatusCollector(collector))
    }
}
