package com.altatix.skills

/** One skill as a coding-agent [client] reads it, from the user's home or the open folder ([scope] user or project). */
data class SkillLocation(val name: String, val client: String, val scope: String)

/** Installs ([installed] true) or removes the skill [name] at a client and scope. */
data class SkillChange(val name: String = "", val client: String = "", val scope: String = "", val installed: Boolean = true)

/** A skill the app offers ([source]: the app's own, or the URL it was fetched from) and where it is installed. */
data class SkillResponse(val name: String, val description: String, val source: String, val installs: List<SkillInstall>)

/** Whether the skill's file is at [path], and [current] when its text is the offered one. */
data class SkillInstall(val client: String, val scope: String, val path: String?, val installed: Boolean, val current: Boolean)

/** The text to copy into [path] for a client and scope. */
data class SkillCopyResponse(val name: String, val client: String, val scope: String, val path: String?, val text: String)
