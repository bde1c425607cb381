package com.altatix.datasource.driver

import com.altatix.datasource.engine.DatabaseEngine

/** The client libraries the app talks to each engine through; they ship with the app. */
enum class DatabaseDriver(val id: String, val engines: List<DatabaseEngine>, val className: String) {
    POSTGRESQL("postgresql", listOf(DatabaseEngine.POSTGRES), "org.postgresql.Driver"),
    MARIADB("mariadb", listOf(DatabaseEngine.MARIADB, DatabaseEngine.MYSQL), "org.mariadb.jdbc.Driver"),
    SQLITE("sqlite", listOf(DatabaseEngine.SQLITE), "org.sqlite.JDBC"),
    JEDIS("jedis", listOf(DatabaseEngine.REDIS), "redis.clients.jedis.Jedis");

    /** Whether the driver's classes load in this app. */
    fun installed(): Boolean = runCatching { Class.forName(className) }.isSuccess

    companion object {
        fun forEngine(engine: DatabaseEngine): DatabaseDriver = entries.first { engine in it.engines }
    }
}
