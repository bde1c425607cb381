package com.altatix.client.request.cloud

/** The state of Terraform root [root] (a folder of the open folder), from its backend. */
data class TerraformStateRequest(val root: String = "", val workspace: String = "default")
