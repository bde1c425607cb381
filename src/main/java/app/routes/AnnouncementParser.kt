/*
 * Turns the "announcements" array of a JSON document into Announcement values. Each element is
 * checked on its own and is dropped if it fails or throws, and a missing or non-array field gives
 * an empty list.
 */
package app.routes

import com.altatix.notification.Announcement
import tools.jackson.databind.JsonNode
import java.util.UUID

object AnnouncementParser {
    fun parseAnnouncements(root: JsonNode): List<Announcement> {
        val items = root.path("announcements")
        if (!items.isArray) return emptyList()
        return items.mapNotNull { node -> runCatching { parseAnnouncement(node) }.getOrNull() }
    }

    private fun parseAnnouncement(node: JsonNode): Announcement? {
        if (!node.isObject) return null
        // UUID.fromString also accepts shortened forms, so the length check keeps only full
        // 36-character ids, which are then lowercased.
        val id = node.path("id").asString("").takeIf { candidate ->
            runCatching { UUID.fromString(candidate) }.isSuccess && candidate.length == 36
        } ?: return null
        val title = node.path("title").asString("").trim().takeIf { it.length in 1..300 } ?: return null
        // Only a positive integral number passes, so a quoted "5" or the value 0 rejects the
        // entry.
        val createdAt = node.path("createdAt").takeIf { it.isIntegralNumber }?.asLong()?.takeIf { it > 0 } ?: return null
        return Announcement(
            id = id.lowercase(),
            kind = node.path("kind").asString("news"),
            title = title,
            body = node.path("body").asString("").trim(),
            createdAt = createdAt,
        )
    }
}
