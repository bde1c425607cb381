package com.altatix.client.workflow

/** The code map's workflow, as the text the person wrote. */
data class WorkflowText(val text: String = "")
