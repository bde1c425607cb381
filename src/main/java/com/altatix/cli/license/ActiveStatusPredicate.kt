package com.altatix.cli.license

/** True when the license is enforced and valid. */
internal val activeStatusPredicate: suspend (LicenseStatus) -> Boolean = { gate ->
    gate.enforced && gate.valid
}
