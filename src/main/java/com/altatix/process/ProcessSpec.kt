package com.altatix.process

import java.nio.file.Path

/**
 * A program to run: [allowedEnvironment] is added to the environment, which starts empty when
 * [inheritEnvironment] is false.
 */
data class ProcessSpec(
    val command: List<String>,
    val workingDirectory: Path? = null,
    val allowedEnvironment: Map<String, String> = emptyMap(),
    val inheritEnvironment: Boolean = true,
)
