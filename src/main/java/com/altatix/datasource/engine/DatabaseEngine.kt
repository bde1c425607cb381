package com.altatix.datasource.engine

import com.fasterxml.jackson.annotation.JsonValue

/** The databases a connection can point at; [id] is the name requests, answers and URLs use. */
enum class DatabaseEngine(@get:JsonValue val id: String, val label: String, val defaultPort: Int) {
    POSTGRES("postgres", "PostgreSQL", 5432),
    MARIADB("mariadb", "MariaDB", 3306),
    MYSQL("mysql", "MySQL", 3306),
    SQLITE("sqlite", "SQLite", 0),
    REDIS("redis", "Redis", 6379);

    companion object {
        /** The engine named [id] (or a common alias of it), or null. */
        fun of(id: String?): DatabaseEngine? = when (id?.lowercase()) {
            "postgresql", "pg" -> POSTGRES
            else -> entries.firstOrNull { it.id == id?.lowercase() }
        }
    }
}
