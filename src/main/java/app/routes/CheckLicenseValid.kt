/*
 * Returns the status's valid flag as is; nothing here suspends.
 */
package app.routes

import com.altatix.cli.license.LicenseStatus

suspend fun LicenseStatus.checkLicenseValid(): Boolean {
    return this.valid
}
