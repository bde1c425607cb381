/*
 * Writes a folder with two Terraform roots, a local module and several env files, opens it, and
 * checks two sets of routes. The infra routes cover roots, the root of a file, the diagram,
 * registry search and state. The environment routes cover listing, fixing a missing variable,
 * switching level, pinning a node version and running with the environment. Diagram edges are
 * compared as a set of "from -> to (attribute)" strings, so their order is not checked. open
 * installs the routes, writes the files and posts /api/open, and it must come before every
 * request.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** A folder with Terraform (a root and its local module) and env files, through /api/infra and /api/structure/environment. */
class InfraEnvironmentRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * ${'$'} puts a literal dollar into the Kotlin raw strings, so the HCL keeps its own ${...}
     * interpolations.
     */
    private val files = mapOf(
        "main.tf" to """
            terraform {
              backend "s3" { bucket = "state" }
            }
            variable "prefix" {}
            resource "aws_s3_bucket" "logs" { bucket = "${'$'}{var.prefix}-logs" }
            module "net" {
              source = "./modules/net"
              cidr   = "10.0.0.0/16"
            }
            resource "aws_instance" "web" {
              subnet_id = module.net.subnet_id
            }
            output "url" { value = aws_instance.web.public_ip }
        """.trimIndent(),
        "modules/net/main.tf" to "variable \"cidr\" {}\nresource \"aws_subnet\" \"a\" { cidr_block = var.cidr }\noutput \"subnet_id\" { value = aws_subnet.a.id }\n",
        // Braces in strings, comments of all three kinds, nested blocks, heredocs, indexes and locals.
        "edge/main.tf" to """
            locals { names = ["a", "b"] } # local.names
            data "aws_ami" "os" { owners = ["}{"] }
            resource "aws_instance" "app" {
              count = length(local.names)
              ami   = data.aws_ami.os.id // aws_s3_bucket.none.id
              /* aws_s3_bucket.none.arn
                 { */
              tags = { Name = "app {${'$'}{local.names[count.index]}}" }
              lifecycle {
                ignore_changes = [tags]
                replace_triggered_by = [aws_security_group.sg.id]
              }
              user_data = <<-EOT
                #!/bin/sh
                echo "${'$'}{aws_security_group.sg.name}"
              EOT
            }
            resource "aws_security_group" "sg" { name = "sg" }
        """.trimIndent(),
        ".env" to "# local\nGREETING=hello\nexport PORT=8080\n",
        ".env.example" to "GREETING=\nPORT=\nTOKEN=\n",
        ".env.staging" to "GREETING=\"staged value\"\nPORT=9090\n",
        "package.json" to "{}",
    )

    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        // Parent folders are created first, for modules/net and edge.
        files.forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        post("/api/open", mapOf("path" to folder.toString()))
    }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }

    private suspend fun ApplicationTestBuilder.postJson(path: String, body: Any): JsonNode = Json.mapper.readTree(post(path, body).bodyAsText())

    private fun JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }

    private fun JsonNode.edges() = this["edges"].toList().map { "${it["from"].asString()} -> ${it["to"].asString()} (${it["attribute"].asString()})" }.toSet()

    @Test
    fun `terraform roots, the root of a file, a root's diagram, and the registry through its stand-in`() = testApplication {
        open()
        // Only folders whose .tf files are not sourced as a module count as roots: the top folder
        // and edge.
        val roots = get("/api/infra/roots")["roots"]
        assertEquals(listOf(".", "edge"), roots.texts("dir"))
        assertEquals("s3", roots[0]["backend"].asString())
        assertEquals(listOf("modules/net"), roots[0]["modules"].texts())
        // A file inside a module maps to the root that sources it.
        assertEquals(".", get("/api/infra/root-for?file=modules/net/main.tf")["root"].asString())
        assertEquals("edge", get("/api/infra/root-for?file=edge/main.tf")["root"].asString())
        val diagram = get("/api/infra/diagram?root=.")
        // Nodes follow declaration order in main.tf, and the module call is a single node,
        // module.net.
        assertEquals(listOf("var.prefix", "aws_s3_bucket.logs", "module.net", "aws_instance.web", "output.url"), diagram["nodes"].texts("id"))
        // Each edge runs from the block holding a reference to the block it refers to, labelled
        // with the attribute; module.net.subnet_id points at module.net.
        assertEquals(
            setOf("aws_s3_bucket.logs -> var.prefix (bucket)", "aws_instance.web -> module.net (subnet_id)", "output.url -> aws_instance.web (value)"),
            diagram.edges(),
        )
        // Registry search answers that it is not available, with an empty list, rather than
        // failing.
        val search = get("/api/infra/registry/search?q=vpc&provider=aws")
        assertFalse(search["available"].asBoolean())
        assertEquals(0, search["items"].size())
        // The root keeps its state in S3, a remote host: unavailable.
        assertFalse(postJson("/api/infra/state", mapOf("root" to "."))["available"].asBoolean())
    }

    @Test
    fun `HCL references come from expressions, interpolations, nested blocks and heredocs, not from comments or string text`() = testApplication {
        open()
        val diagram = get("/api/infra/diagram?root=edge")
        // aws_s3_bucket.none appears only inside comments, so it yields no node.
        assertEquals(listOf("local.names", "data.aws_ami.os", "aws_instance.app", "aws_security_group.sg"), diagram["nodes"].texts("id"))
        // count and tags both name local.names but stay separate edges because their attributes
        // differ. ignore_changes lists tags, an attribute name, and adds no edge. The nested
        // block's attribute carries the lifecycle prefix. The heredoc's interpolation counts,
        // while the braces inside strings and comments leave the nesting intact.
        assertEquals(
            setOf(
                "aws_instance.app -> local.names (count)", "aws_instance.app -> data.aws_ami.os (ami)", "aws_instance.app -> local.names (tags)",
                "aws_instance.app -> aws_security_group.sg (lifecycle.replace_triggered_by)", "aws_instance.app -> aws_security_group.sg (user_data)",
            ),
            diagram.edges(),
        )
        // A folder without .tf files is no root.
        assertEquals(404, client.get("/api/infra/diagram?root=modules").status.value)
    }

    @Test
    fun `the environment is listed, edited through the writer, and a run gets it`() = testApplication {
        open()
        val project = mapOf("id" to ".")
        val env = get("/api/structure/environment?id=.")
        // The comment line is skipped and the export prefix is stripped, so PORT reads as 8080.
        assertEquals(listOf("GREETING=hello", "PORT=8080"), env["variables"].toList().map { "${it["name"].asString()}=${it["value"].asString()}" })
        // TOKEN is in .env.example but not in .env.
        assertEquals(listOf("TOKEN"), env["missing"].texts())
        assertEquals(listOf("staging"), env["levels"].texts())
        // Fixing the missing variable writes it into .env.
        val fixed = postJson("/api/structure/environment/fix", mapOf("project" to project, "name" to "TOKEN", "value" to "s3cret"))
        assertEquals(0, fixed["missing"].size())
        // The new line is appended at the end; the existing lines, comment included, stay as they
        // were.
        assertEquals("# local\nGREETING=hello\nexport PORT=8080\nTOKEN=s3cret\n", Files.readString(folder.resolve(".env")))
        // A level's file becomes .env; a node version chosen proposes its pin, which the pin route writes.
        assertEquals("staging", postJson("/api/structure/environment/level", mapOf("project" to project, "level" to "staging"))["level"].asString())
        val chosen = postJson("/api/structure/environment/choice", mapOf("project" to project, "kind" to "node", "value" to "22"))
        assertEquals(".nvmrc", chosen["choice"]["pin"]["file"].asString())
        post("/api/structure/environment/pin", mapOf("project" to project, "kind" to "node"))
        assertEquals("22\n", Files.readString(folder.resolve(".nvmrc")))
        // The run is the runner's, with the staging variables.
        val definition = mapOf("name" to "greet", "launch" to mapOf("mode" to "shell", "command" to "echo \"${'$'}GREETING on ${'$'}PORT\""))
        val id = postJson("/api/structure/environment/run", mapOf("project" to project, "definition" to definition))["id"].asString()
        suspend fun output() = get("/api/runner/runs/$id/output")["events"].joinToString("") { it["text"].asString() }
        // Polls for at most 50 × 100 ms = 5 s until the run has printed something.
        repeat(50) { if (output().isEmpty()) Thread.sleep(100) }
        assertEquals("staged value on 9090\n", output())
    }
}
