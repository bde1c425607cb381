package com.altatix.secrets

/** A secret found by the last scan, by the [id] its listing gave. */
data class SecretRef(val id: String = "")
