package com.altatix.findbugs

import java.nio.file.Files
import java.nio.file.Path

/** A skill the project writes itself: a SKILL.md whose front matter names it and says what it does. */
data class OwnSkill(val name: String, val description: String) {
    companion object {
        /** Reads [path] (a SKILL.md, or the folder holding one); IllegalArgumentException when it is no skill. */
        fun load(path: Path): OwnSkill {
            val file = if (Files.isDirectory(path)) path.resolve("SKILL.md") else path
            val text = Files.readString(file)
            val header = Regex("\\A---\\r?\\n(.*?)\\r?\\n---", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("$file has no front matter: it starts with --- and names the skill.")
            val fields = header.lines().filter { ':' in it && !it.startsWith(" ") }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim().removeSurrounding("\"") }
            val name = fields["name"]?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("$file gives the skill no name.")
            val description = fields["description"]?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("$file does not say what the skill $name does (description).")
            return OwnSkill(name, description)
        }
    }
}
