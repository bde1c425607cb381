package com.altatix.unittests

/**
 * How one set of the project's unit tests is found and run: [framework] is "pytest", "go" or
 * "junit"; [dir] is relative to the project. A "junit" profile runs [command] and reads the JUnit
 * XML reports under [reports]; the others build their own command line, [command] replacing its
 * program when given (a virtualenv's python, say).
 */
data class UnitTestProfile(
    val id: String = "",
    val framework: String = "",
    val dir: String = ".",
    val command: List<String> = emptyList(),
    val reports: String = "",
)
