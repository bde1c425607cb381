package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine

/**
 * A connection as the client sends it. [port] 0 means the engine's default; for SQLite [database]
 * is the file. A [password] left out with [savePassword] false is asked for by unlock.
 */
data class ConnectionRequest(
    val name: String = "",
    val engine: String = "",
    val host: String = "127.0.0.1",
    val port: Int = 0,
    val database: String = "",
    val user: String = "",
    val password: String? = null,
    val savePassword: Boolean = true,
)

/** A connection to try before it is saved, or the saved one [id]. */
data class ConnectionCheckRequest(
    val id: String? = null,
    val engine: String = "",
    val host: String = "127.0.0.1",
    val port: Int = 0,
    val database: String = "",
    val user: String = "",
    val password: String? = null,
) {
    fun toRequest() = ConnectionRequest(engine = engine, host = host, port = port, database = database, user = user, password = password)
}

/** The password of a connection saved without one, kept for this session only. */
data class UnlockRequest(val password: String = "")

/** A saved connection as listed; never carries its password. */
data class ConnectionView(
    val id: String,
    val name: String,
    val engine: DatabaseEngine,
    val host: String,
    val port: Int,
    val database: String,
    val user: String,
    val locked: Boolean,
)

/** The answer of a connection check: [version] when it connected, else the driver's [message]. */
data class ConnectionCheck(val ok: Boolean, val version: String? = null, val message: String? = null)

/** A table or view of a connection. */
data class DatabaseObject(val schema: String?, val name: String, val kind: String)

data class ColumnInfo(val name: String, val type: String, val nullable: Boolean, val primaryKey: Boolean, val default: String?)
data class ForeignKeyInfo(val column: String, val table: String, val tableColumn: String)
data class IndexInfo(val name: String, val columns: List<String>, val unique: Boolean)

/** One table described from the driver's metadata. */
data class TableDescription(
    val schema: String?,
    val name: String,
    val columns: List<ColumnInfo>,
    val foreignKeys: List<ForeignKeyInfo>,
    val indexes: List<IndexInfo>,
)
