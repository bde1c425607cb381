package com.altatix.livewire.model

/** What a process on the board does; the user may set it, else it is guessed from its sockets and command. */
enum class Role {
    API, WEB, DATABASE, WORKER, CLIENT;

    /** The lower-case name the board shows. */
    val label: String get() = name.lowercase()

    companion object {
        /** A role by its name in any case; null for a blank or unknown one (the guess is used then). */
        fun parse(text: String?): Role? = entries.firstOrNull { it.name.equals(text?.trim(), ignoreCase = true) }

        private val databases = listOf("postgres", "mysqld", "mariadbd", "redis-server", "mongod", "memcached")

        /** A listening process is an API unless its command names a database server; the rest are clients. */
        fun guess(command: String, listens: Boolean): Role = when {
            databases.any { command.contains(it) } -> DATABASE
            listens -> API
            else -> CLIENT
        }
    }
}
