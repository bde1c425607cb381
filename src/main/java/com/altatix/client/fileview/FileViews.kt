package com.altatix.client.fileview

import tools.jackson.databind.JsonNode

/** A file's text; [path] names the file (its name picks the format), [paths] are tried against a .gitignore. */
data class FileText(val path: String = "", val text: String = "", val paths: List<String> = emptyList())

/** An .editorconfig's [text] and the [file] (relative to its folder) whose properties to show. */
data class EditorConfigPreviewRequest(val text: String = "", val file: String = "")

data class ComposeView(val services: List<ComposeService>)
data class ComposeService(
    val name: String, val image: String?, val build: String?, val ports: List<String>,
    val dependsOn: List<String>, val volumes: List<String>, val environment: Map<String, String>,
)

/** [format]: yaml, json, toml or properties. */
data class ConfigView(val format: String, val tree: JsonNode)

data class DependencyView(val format: String, val dependencies: List<Dependency>)
data class Dependency(val name: String, val version: String?, val scope: String?)

/** [args] are the ARGs before the first FROM. */
data class DockerfileView(val args: List<DockerInstruction>, val stages: List<DockerStage>)
data class DockerStage(val name: String?, val base: String, val instructions: List<DockerInstruction>)
data class DockerInstruction(val line: Int, val keyword: String, val args: String)

/** [applied]: what the sections matching [file] set, later ones winning. */
data class EditorConfigView(val root: Boolean, val sections: List<EditorConfigSection>, val file: String, val applied: Map<String, String>)
data class EditorConfigSection(val glob: String, val properties: Map<String, String>)

data class MakefileView(val variables: Map<String, String>, val targets: List<MakeTarget>)
data class MakeTarget(val name: String, val prerequisites: List<String>, val recipe: List<String>, val phony: Boolean, val line: Int)

/** [block]: the directives inside the braces (server, location…), null for a simple directive. */
data class NginxView(val directives: List<NginxDirective>)
data class NginxDirective(val name: String, val args: List<String>, val line: Int, val block: List<NginxDirective>?)

data class PlistView(val tree: JsonNode)

data class GitignoreView(val rules: List<GitignoreRule>, val ignored: Map<String, Boolean>)
data class GitignoreRule(val line: Int, val pattern: String, val negated: Boolean, val directoryOnly: Boolean, val anchored: Boolean)

data class SwiftFile(val path: String, val previews: Boolean)
