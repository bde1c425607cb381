package com.altatix.client.liveinspect

/** Null leaves that switch as it is: [inspect] picks elements in the page, [follow] shows the code's elements. */
data class LiveInspectModeRequest(val inspect: Boolean? = null, val follow: Boolean? = null)

/** A place in the code ([file] relative to the open folder, 1-based [line]) to show in the targets, or only in [targetId]. */
data class LiveInspectFocusRequest(
    val file: String = "",
    val line: Int = 1,
    val column: Int = 1,
    val symbol: String? = null,
    val reveal: Boolean = false,
    val targetId: String? = null,
)

data class LiveInspectWebAttachRequest(val url: String = "")

data class LiveInspectSwiftIosLaunchRequest(val bundleId: String = "", val simulator: String? = null)

data class LiveInspectAndroidLaunchRequest(val packageName: String = "", val device: String? = null)

data class LiveInspectDisconnectRequest(val targetId: String = "")
