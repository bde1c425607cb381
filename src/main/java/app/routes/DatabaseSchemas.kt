/*
 * Reads the open folder's SQL files and Python model source into table diagrams for the database
 * view. DatabaseService groups .sql files by folder and strips their comments. It splits them into
 * statements and replays CREATE, ALTER and DROP TABLE into an ordered map of Table objects, which
 * diagramOf turns into tables plus a flat list of links. migration replays a folder twice, once up
 * to one file and once with that file's edited text, and compares the two results.
 * CodeModelService finds model classes and their field lines in .py files with regexes. Both read
 * the folder through a supplier on every call, so a null folder gives empty or null answers, and
 * both do their file work on the IO dispatcher.
 */
package app.routes

import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseRoot
import com.altatix.client.response.DiagramColumn
import com.altatix.client.response.DiagramLink
import com.altatix.client.response.DiagramTable
import com.altatix.client.response.MigrationPicture
import com.altatix.client.response.PythonMigration
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The open folder's files of one kind, skipping dependency and build folders; paths relative to the folder. */
private fun projectFiles(root: Path, ext: String): List<Path> {
    // Each segment of the path relative to the root is checked, so a nested node_modules or .venv
    // anywhere below the root is skipped as well.
    val skip = setOf(".git", "node_modules", "target", "build", "dist", ".venv", "venv", "__pycache__")
    // Files.walk holds directory handles open until its stream is closed, hence use; sorting gives
    // name order inside each folder, which groupBy keeps later.
    return Files.walk(root).use { paths ->
        paths.filter { it.isRegularFile() && it.extension == ext && root.relativize(it).none { part -> part.name in skip } }.sorted().toList()
    }
}

/**
 * When path equals root the relative path is empty and becomes "."; for example, root /w and path
 * /w give ".".
 */
private fun rel(root: Path, path: Path): String = root.relativize(path).invariantSeparatorsPathString.ifEmpty { "." }

/**
 * SQL schemas of the open folder: a root is a folder whose .sql files create tables. Its files,
 * applied in name order (the order migration tools run them), give the schema.
 */
class DatabaseService(private val root: () -> Path?) {
    /** A table while statements are applied: columns by name, then foreign keys. */
    private class Table(val name: String, val columns: LinkedHashMap<String, DiagramColumn> = linkedMapOf(), val links: MutableList<DiagramLink> = mutableListOf())

    /**
     * Each SQL folder is replayed in full only to count the tables left at its end.
     */
    suspend fun listRoots(): List<DatabaseRoot> = runInterruptible(Dispatchers.IO) {
        val folder = root() ?: return@runInterruptible emptyList()
        sqlFolders(folder).mapNotNull { (dir, files) ->
            val tables = apply(files.map { Files.readString(it) }).size
            // A folder whose files leave no table (only inserts, or every table dropped again) is
            // not a root.
            if (tables > 0) DatabaseRoot(rel(folder, dir), tables) else null
        }
    }

    /** The root holding [file] (relative to the open folder, or absolute), or null. */
    suspend fun rootFor(file: String): DatabaseRoot? {
        val folder = root() ?: return null
        // An absolute file resolves to itself; a file directly in the open folder gives the root
        // ".". The answer comes from a full rescan through listRoots.
        val dir = rel(folder, folder.resolve(file).normalize().parent ?: return null)
        return listRoots().firstOrNull { it.dir == dir }
    }

    suspend fun diagram(rootDir: String): DatabaseDiagram? = runInterruptible(Dispatchers.IO) {
        val folder = root() ?: return@runInterruptible null
        // Keys of sqlFolders are absolute folder paths, so rootDir must resolve and normalize to
        // the same path; "." finds the open folder itself.
        val files = sqlFolders(folder)[folder.resolve(rootDir).normalize()] ?: return@runInterruptible null
        // A folder whose replay leaves no tables gives null, as if it were no root.
        diagramOf(rootDir, apply(files.map { Files.readString(it) })).takeIf { it.tables.isNotEmpty() }
    }

    /** The schema before [path] and after it, with [text] as its content; null when no SQL folder holds it. */
    suspend fun migration(path: String, text: String): MigrationPicture? = runInterruptible(Dispatchers.IO) {
        val folder = root() ?: return@runInterruptible null
        val file = folder.resolve(path).normalize()
        val dir = file.parent ?: return@runInterruptible null
        val files = sqlFolders(folder)[dir] ?: return@runInterruptible null
        // Names compare as strings, so the edited file and everything after it are left out. For
        // 001_init.sql and 002_add.sql, editing 002 replays [001] for before and [001, text] for
        // after. "10_a.sql" sorts before "2_b.sql".
        val earlier = files.filter { it.name < file.name }.map { Files.readString(it) }
        val before = diagramOf(rel(folder, dir), apply(earlier))
        // The edited text stands in for the file's saved content, so the file need not exist yet;
        // only its folder must already hold a .sql file.
        val after = diagramOf(rel(folder, dir), apply(earlier + text))
        val beforeByName = before.tables.associateBy { it.name }
        // Links live outside DiagramTable in diagramOf, so changed compares only the table values
        // themselves.
        val afterByName = after.tables.associateBy { it.name }
        MigrationPicture(
            root = rel(folder, dir),
            file = rel(folder, file),
            before = before,
            after = after,
            added = (afterByName.keys - beforeByName.keys).toList(),
            dropped = (beforeByName.keys - afterByName.keys).toList(),
            changed = afterByName.keys.intersect(beforeByName.keys).filter { afterByName[it] != beforeByName[it] },
        )
    }

    private fun sqlFolders(folder: Path): Map<Path, List<Path>> = projectFiles(folder, "sql").groupBy { it.parent }

    /**
     * Tables keep the map's order: creation order, with a renamed table moved to the end.
     */
    private fun diagramOf(rootDir: String, tables: Map<String, Table>) = DatabaseDiagram(
        rootDir,
        tables.values.map { DiagramTable(it.name, it.columns.values.toList()) },
        tables.values.flatMap { it.links },
    )

    /** Applies the CREATE TABLE, ALTER TABLE and DROP TABLE statements of [texts], in order. */
    private fun apply(texts: List<String>): Map<String, Table> {
        // A LinkedHashMap keeps a re-created table at its first position, because put on an
        // existing key does not move it.
        val tables = linkedMapOf<String, Table>()
        for (text in texts) {
            // Line comments run to the newline; block comments match non-greedily across lines.
            // Stripping comes before splitting, so a ';' inside a comment never ends a statement.
            val clean = text.replace(Regex("--[^\n]*"), "").replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "")
            // Statements break at the semicolons ActivityReader.topLevel treats as top level, with
            // SQL_QUOTES as quote characters; the empty piece after a trailing ';' is dropped.
            for (statement in ActivityReader.topLevel(clean, ';', quotes = SQL_QUOTES).map { it.trim() }.filter { it.isNotEmpty() }) applyOne(tables, statement)
        }
        return tables
    }

    private fun applyOne(tables: MutableMap<String, Table>, statement: String) {
        CREATE.find(statement)?.let { match ->
            val table = Table(ident(match.groupValues[1]))
            // The CREATE match ends at the opening parenthesis, and the body stops at the last
            // ')'. For "CREATE TABLE t (a int, b int) ENGINE=InnoDB" the body is "a int, b int".
            val body = statement.substring(match.range.last + 1).substringBeforeLast(')')
            ActivityReader.topLevel(body, ',', quotes = SQL_QUOTES).map { it.trim() }.forEach { item -> addItem(table, item) }
            // A CREATE of a name that already exists replaces that table with its columns and
            // links.
            tables[table.name] = table
            return
        }
        // Dropping an unknown table does nothing.
        DROP.find(statement)?.let { match -> tables.remove(ident(match.groupValues[1])); return }
        // Any other statement, such as INSERT or CREATE INDEX, and any ALTER of a table not yet
        // created, leaves the schema as it is.
        val alter = ALTER.find(statement) ?: return
        val table = tables[ident(alter.groupValues[1])] ?: return
        // action is everything after the table name; only the RENAME TO, DROP and ADD forms below
        // change the table.
        val action = alter.groupValues[2].trim()
        when {
            action.startsWith("RENAME TO", ignoreCase = true) -> {
                // The offset 9 is the length of "RENAME TO". The new Table shares the old column
                // map, and its own links take the new name as their source. It is put at the end
                // of the map.
                val renamed = Table(ident(action.substring(9).trim()), table.columns, table.links.map { it.copy(from = ident(action.substring(9).trim())) }.toMutableList())
                tables.remove(table.name)
                tables[renamed.name] = renamed
            }
            Regex("^DROP\\s+(COLUMN\\s+)?", RegexOption.IGNORE_CASE).containsMatchIn(action) -> {
                // The first word after DROP, COLUMN and IF EXISTS is the column: "DROP COLUMN IF
                // EXISTS email CASCADE" drops email together with the links that leave from it.
                val column = ident(action.replace(Regex("^DROP\\s+(COLUMN\\s+)?(IF\\s+EXISTS\\s+)?", RegexOption.IGNORE_CASE), "").split(Regex("\\s+"))[0])
                table.columns.remove(column)
                table.links.removeAll { it.fromColumn == column }
            }
            Regex("^ADD\\s+", RegexOption.IGNORE_CASE).containsMatchIn(action) ->
                addItem(table, action.replace(Regex("^ADD\\s+(COLUMN\\s+)?(IF\\s+NOT\\s+EXISTS\\s+)?", RegexOption.IGNORE_CASE), ""))
        }
    }

    /** One item of a table's body: a column (with an inline REFERENCES) or a PRIMARY/FOREIGN KEY constraint. */
    private fun addItem(table: Table, item: String) {
        val upper = item.uppercase()
        // A leading "CONSTRAINT name" is removed, so named and unnamed primary and foreign keys
        // reach the same branches.
        val constraint = item.replace(Regex("^CONSTRAINT\\s+\\S+\\s+", RegexOption.IGNORE_CASE), "")
        when {
            // Only columns already defined are marked, so a table-level PRIMARY KEY (a, b) must
            // come after the definitions of a and b.
            constraint.uppercase().startsWith("PRIMARY KEY") -> columnsIn(constraint).forEach { c -> table.columns[c]?.let { table.columns[c] = it.copy(primaryKey = true) } }
            constraint.uppercase().startsWith("FOREIGN KEY") -> {
                val from = columnsIn(constraint)
                val ref = REFERENCES.find(constraint) ?: return
                val to = ref.groupValues[2].split(',').map { ident(it.trim()) }
                // Source and target columns pair by position; FOREIGN KEY (a, b) REFERENCES t(x)
                // gives a to t.x and b to t with a null column.
                from.forEachIndexed { i, column -> table.links += DiagramLink(table.name, column, ident(ref.groupValues[1]), to.getOrNull(i)) }
            }
            // These items, and any named constraint that is neither a primary nor a foreign key,
            // add nothing to the diagram.
            upper.startsWith("UNIQUE") || upper.startsWith("CHECK") || upper.startsWith("KEY ") || upper.startsWith("INDEX ") || upper.startsWith("CONSTRAINT") -> Unit
            else -> {
                val parts = item.split(Regex("\\s+"), limit = 2)
                // A one-word item has no type and is skipped.
                if (parts.size < 2) return
                val name = ident(parts[0])
                // The type is the text up to the first column keyword, matched case-insensitively
                // as a whole word. For "email varchar(255) NOT NULL UNIQUE" the name is email and
                // the type is "varchar(255)".
                val type = parts[1].split(Regex("\\s+(?=(?i:NOT|NULL|PRIMARY|REFERENCES|DEFAULT|UNIQUE|CHECK|AUTO_INCREMENT|GENERATED|CONSTRAINT)\\b)"))[0].trim()
                // The column is a key whenever "PRIMARY KEY" appears anywhere in the item. An
                // existing column of the same name is replaced in place.
                table.columns[name] = DiagramColumn(name, type, upper.contains("PRIMARY KEY"))
                // An optional group that did not match reads as "", so "REFERENCES users" links to
                // users with a null column.
                REFERENCES.find(item)?.let { ref -> table.links += DiagramLink(table.name, name, ident(ref.groupValues[1]), ref.groupValues[2].takeIf { it.isNotBlank() }?.let(::ident)) }
            }
        }
    }

    /**
     * Takes the text between the first '(' and the first ')', which for "FOREIGN KEY (a)
     * REFERENCES t(b)" is "a".
     */
    private fun columnsIn(constraint: String): List<String> =
        constraint.substringAfter('(').substringBefore(')').split(',').map { ident(it.trim()) }

    /** A name without its quotes; a schema prefix stays (public.users and users are kept apart as written). */
    private fun ident(text: String): String = text.trim().replace("\"", "").replace("`", "").replace("[", "").replace("]", "")

    private companion object {
        // SQL quotes names with backticks (MySQL) as well as values and names with ' and ".
        const val SQL_QUOTES = "'\"`"
        // A name may hold dots, quotes and brackets, so "public"."users" is captured whole and
        // ident turns it into public.users.
        const val NAME = """([\w."`\[\]]+)"""
        val CREATE = Regex("""^CREATE\s+(?:TEMP(?:ORARY)?\s+)?TABLE\s+(?:IF\s+NOT\s+EXISTS\s+)?$NAME\s*\(""", RegexOption.IGNORE_CASE)
        val DROP = Regex("""^DROP\s+TABLE\s+(?:IF\s+EXISTS\s+)?$NAME""", RegexOption.IGNORE_CASE)
        // DOT_MATCHES_ALL lets the captured action span several lines.
        val ALTER = Regex("""^ALTER\s+TABLE\s+(?:IF\s+EXISTS\s+)?(?:ONLY\s+)?$NAME\s+(.*)$""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        // Group 2 is the column list of the referenced table, when it is given.
        val REFERENCES = Regex("""REFERENCES\s+$NAME\s*(?:\(([^)]*)\))?""", RegexOption.IGNORE_CASE)
    }
}

/**
 * Code models of the open folder: Django models (`class X(models.Model)`) and SQLAlchemy models
 * (`__tablename__`), read from their Python source; a root is a folder of models.
 */
class CodeModelService(private val root: () -> Path?) {
    /**
     * Every folder that directly holds a model file is a root, and its count is the number of
     * models across its files; each file is read once to filter and again to count.
     */
    suspend fun listRoots(): List<DatabaseRoot> = runInterruptible(Dispatchers.IO) {
        val folder = root() ?: return@runInterruptible emptyList()
        modelFiles(folder).groupBy { it.parent }.map { (dir, files) -> DatabaseRoot(rel(folder, dir), files.sumOf { models(Files.readString(it)).size }) }
    }

    suspend fun diagram(rootDir: String): DatabaseDiagram? = runInterruptible(Dispatchers.IO) {
        val folder = root() ?: return@runInterruptible null
        val dir = folder.resolve(rootDir).normalize()
        // Only files directly in the folder count; model files in its subfolders belong to their
        // own roots.
        val tables = modelFiles(folder).filter { it.parent == dir }.flatMap { models(Files.readString(it)) }
        if (tables.isEmpty()) null
        else DatabaseDiagram(rootDir, tables.map { it.first }, tables.flatMap { it.second })
    }

    /** The Django (`migrations/`) or Alembic (`versions/`) migrations under [rootDir] and the operations each runs. */
    suspend fun pythonMigrations(rootDir: String): List<PythonMigration>? = runInterruptible(Dispatchers.IO) {
        val folder = root() ?: return@runInterruptible null
        val dir = folder.resolve(rootDir).normalize()
        if (!Files.isDirectory(dir)) return@runInterruptible null
        // Files in any migrations or versions folder below rootDir are listed, except __init__.py.
        // A migration with no matching call keeps an empty list, and null comes back when none is
        // found.
        projectFiles(dir, "py").filter { it.parent.name == "migrations" || it.parent.name == "versions" }.filter { it.name != "__init__.py" }
            .map { file -> PythonMigration(rel(folder, file), OPERATION.findAll(Files.readString(file)).map { it.value.removeSuffix("(") }.toList()) }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Each .py file under the folder is parsed once here only to decide whether it holds models.
     */
    private fun modelFiles(folder: Path) = projectFiles(folder, "py").filter { models(Files.readString(it)).isNotEmpty() }

    /** The models of one Python file as tables, and their ForeignKey fields as links. */
    private fun models(text: String): List<Pair<DiagramTable, List<DiagramLink>>> =
        CLASS.findAll(text).mapNotNull { match ->
            val name = match.groupValues[1]
            // The first piece of lineSequence is the rest of the header line and is dropped. The
            // body then runs over indented or blank lines until the first line that starts at
            // column zero.
            val body = text.substring(match.range.last + 1).lineSequence().drop(1).takeWhile { it.isBlank() || it.startsWith(" ") || it.startsWith("\t") }.joinToString("\n")
            // The header, including its base list, must name models.Model, or the body must set
            // __tablename__; other classes are not models.
            if (!match.value.contains("models.Model") && !body.contains("__tablename__")) return@mapNotNull null
            // Every model starts with an implicit id primary key; a field named id removes it and
            // is added in its place.
            val columns = mutableListOf(DiagramColumn("id", "AutoField", true))
            val links = mutableListOf<DiagramLink>()
            // A field is one line "name = [models.|sa.|db.]Type(args)", where args runs to the
            // last ')' of that line. For "author = models.ForeignKey('auth.User',
            // on_delete=models.CASCADE)" the type is ForeignKey and args starts with 'auth.User'.
            FIELD.findAll(body).forEach { field ->
                val (column, type, args) = field.destructured
                if (column == "id") columns.removeAt(0)
                columns += DiagramColumn(column, type, args.contains("primary_key=True"))
                if (type == "ForeignKey" || type == "OneToOneField" || args.contains("ForeignKey(")) {
                    // The first dotted word of the target is taken, with or without quotes, from
                    // after "ForeignKey(" when args holds one and from the start of args
                    // otherwise.
                    val target = Regex("""(?:ForeignKey\()?['"]?([\w.]+)['"]?""").find(args.substringAfter("ForeignKey(").trim())?.groupValues?.get(1)
                    // SQLAlchemy's Column(Integer, ForeignKey("users.id")) gives "users.id", and
                    // the part before the dot, the table users, becomes the target. Django's
                    // 'auth.User' has no inner ForeignKey(, so the part after the last dot, User,
                    // is the target.
                    if (target != null) links += DiagramLink(name, column, target.substringBefore('.').let { if (args.contains("ForeignKey(")) it else target.substringAfterLast('.') }, null)
                }
            }
            DiagramTable(name, columns) to links
        }.toList()

    private companion object {
        // Only classes at column zero match; group 2 holds the base list.
        val CLASS = Regex("""(?m)^class\s+(\w+)\(([^)]*)\):""")
        val FIELD = Regex("""(?m)^\s+(\w+)\s*=\s*(?:models\.|sa\.|db\.)?(\w+(?:Field|Key)|Column|mapped_column)\((.*)\)\s*$""")
        val OPERATION = Regex("""(?:migrations|op)\.\w+\(""")
    }
}
