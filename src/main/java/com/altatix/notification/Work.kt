package com.altatix.notification

/** A piece of background work shown in the notifications while it runs and after it ends. */
data class Work(
    val kind: String,
    val label: String,
    val hint: String? = null,
    val link: Link = Link.none(),
    val cancellable: Boolean = false,
)

/** Where a notification takes the user when clicked; [target] null goes nowhere. */
data class Link(val target: String?) {
    companion object {
        fun none(): Link = Link(null)
    }
}

/** News from the account service, shown once as a notification. */
data class Announcement(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: Long,
)
