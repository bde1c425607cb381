package com.altatix.client.request

/** A Maestro flow to run: a flow file of the open folder, or a draft's YAML; [device] as `devices` names it. */
data class MobileFlowRequest(val flow: String, val device: String? = null)
