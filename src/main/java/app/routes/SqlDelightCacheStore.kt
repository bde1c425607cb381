package app.routes

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager

/** Size figures of the SQLite database at [database], for the caches screen. */
class SqlDelightCacheStore(private val database: Path) {
    /** The database file's size, or null while there is none. */
    fun totalBytes(): Long? = database.takeIf(Files::isRegularFile)?.let(Files::size)

    /** Rows in all of its tables; 0 while there is no database. */
    fun totalEntries(): Long {
        if (!Files.isRegularFile(database)) return 0
        DriverManager.getConnection("jdbc:sqlite:$database").use { connection ->
            val tables = connection.createStatement().use { statement ->
                statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'").use { rows ->
                    buildList { while (rows.next()) add(rows.getString(1)) }
                }
            }
            return tables.sumOf { table ->
                connection.createStatement().use { statement ->
                    statement.executeQuery("SELECT count(*) FROM \"${table.replace("\"", "\"\"")}\"").use { rows -> rows.next(); rows.getLong(1) }
                }
            }
        }
    }
}
