package com.altatix.client.response

/** A folder of SQL files (or of code models) and how many tables they make. */
data class DatabaseRoot(val dir: String, val tables: Int)

data class DiagramColumn(val name: String, val type: String, val primaryKey: Boolean = false)
data class DiagramTable(val name: String, val columns: List<DiagramColumn>)
data class DiagramLink(val from: String, val fromColumn: String, val to: String, val toColumn: String?)

/** The tables of a root and the foreign keys between them. */
data class DatabaseDiagram(val root: String, val tables: List<DiagramTable>, val links: List<DiagramLink>)

/** The schema before and after one migration file, and the tables it adds, drops and changes. */
data class MigrationPicture(
    val root: String,
    val file: String,
    val before: DatabaseDiagram,
    val after: DatabaseDiagram,
    val added: List<String>,
    val dropped: List<String>,
    val changed: List<String>,
)

/** A Python migration file and the operations it runs. */
data class PythonMigration(val file: String, val operations: List<String>)
