package com.altatix.client.readme

/** A README as the page holds it: the paths, files and symbols it names are its claims about the code. */
data class ReadmeClaims(val markdown: String = "")

/** A diagram (Mermaid, with or without its fence) whose node names should be those of the code. */
data class DiagramFix(val diagram: String = "")
