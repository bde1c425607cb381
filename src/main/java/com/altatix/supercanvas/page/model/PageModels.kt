package com.altatix.supercanvas.page.model

data class PageSave(val title: String = "Untitled page", val html: String = "", val version: Int = 0)

/** A change of a page: [find] replaced by [replace] when given, and [instruction] sent to the AI. */
data class PageChange(val instruction: String = "", val find: String? = null, val replace: String? = null)

data class Page(val id: String, val title: String, val html: String, val version: Int, val note: String? = null)

data class PageEvent(val type: String, val page: Page? = null, val text: String? = null)
