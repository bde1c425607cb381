package com.altatix.client.request

/** Opens a shell of [cols] × [rows]; [vi] turns on vi line editing; [input] is typed into it first. */
data class TerminalOpenRequest(val cols: Int = 80, val rows: Int = 24, val vi: Boolean = false, val input: String? = null)

data class TerminalKillRequest(val id: String = "")

/** The folders [names] under [cwd], each with its entries (the terminal's path completion). */
data class TerminalFoldersRequest(val cwd: String = "", val names: List<String> = emptyList())

data class TerminalFolderRequest(val cwd: String = "", val name: String = "")
