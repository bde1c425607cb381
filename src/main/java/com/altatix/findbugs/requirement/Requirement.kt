package com.altatix.findbugs.requirement

/** What the person says the app is meant to do: a file of the folder, or pasted text. */
data class Requirement(
    val id: String,
    val title: String,
    val file: String? = null,
    val text: String? = null,
)
