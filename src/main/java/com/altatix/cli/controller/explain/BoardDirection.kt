package com.altatix.cli.controller.explain

import com.altatix.scenedirector.DirectorResult
import com.altatix.supercanvas.canvas.model.BoardStory

/** A director result together with its optional board story. */
data class BoardDirection(
    val result: DirectorResult,
    val story: BoardStory?,
)
