package com.altatix.findbugs.target

/** A local HTTP app found answering on a loopback port. */
data class LocalApp(val url: String, val port: Int, val status: Int, val title: String? = null)
