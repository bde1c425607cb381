package com.altatix.cli.license

/** Reads the gate's current usage state. */
internal class EnforcedProbe(
    private val gate: LicenseGate,
) : () -> Boolean {
    /**
     * Asks the gate again on every call, with no cached value.
     */
    override fun invoke(): Boolean = gate.isDesktopUsageActive()
}
