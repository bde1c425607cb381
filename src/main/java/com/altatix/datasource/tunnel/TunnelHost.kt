package com.altatix.datasource.tunnel

/** A host a Session Manager tunnel can reach a database through. */
data class TunnelHost(val id: String, val name: String, val vpc: String?, val platform: String?, val online: Boolean)
