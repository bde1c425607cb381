package com.altatix.client.response

import com.altatix.notification.Link

/** One notification: a piece of work ([state] running, done, failed, cancelled) or an announcement (info). */
data class NotificationResponse(
    val id: String,
    val kind: String,
    val title: String,
    val body: String?,
    val state: String,
    val read: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val link: Link,
    val cancellable: Boolean,
)

data class NotificationListResponse(
    val notifications: List<NotificationResponse>,
    val unread: Int,
)
