package com.altatix.findbugs

/**
 * The guide to hunting bugs with these commands: an overview and one page per topic or skill,
 * kept as resources and written for the launcher [cmd] the reader runs.
 */
object FindBugsGuide {
    /** The topics, in the order the overview lists them. */
    val index = listOf(
        "plan", "run", "tests", "knowledge", "issue", "ui", "playwright", "maestro",
        "unit-kotlin", "unit-typescript", "unit-python", "unit-go", "unit-rust", "lenses",
    )

    fun overview(cmd: String): String = text("overview", cmd)!!

    /** The page named [name] (any case), or null when there is none. */
    fun page(name: String, cmd: String): String? = name.lowercase().takeIf { it in index }?.let { text(it, cmd) }

    private fun text(name: String, cmd: String): String? =
        FindBugsGuide::class.java.getResourceAsStream("/findbugs/guide/$name.md")
            ?.use { it.readAllBytes().decodeToString() }?.replace("{cmd}", cmd)?.trimEnd()
}
