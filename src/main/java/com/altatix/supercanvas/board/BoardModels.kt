package com.altatix.supercanvas.board

/** A prompt for a board; the board is built from the open folder and the AI's note. */
data class BoardRequest(val prompt: String = "")

/** One item of a board: a note or a file of the open folder, placed on the canvas. */
data class BoardItem(val kind: String, val text: String, val x: Int, val y: Int, val ref: String? = null)

/** A board the service built: its items and the AI's answer attached as a note. */
data class Board(val title: String, val items: List<BoardItem>, val note: String)

/** One streamed step of a build: started, item, note, board, done. */
data class BoardEvent(val type: String, val item: BoardItem? = null, val text: String? = null, val board: Board? = null)
