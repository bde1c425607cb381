package com.altatix.docker

/** What may be done to a container from the Docker view. */
enum class DockerAction {
    START, STOP, REMOVE;

    companion object {
        /** The action named in a path ("start", "stop", "remove", in any case), or null. */
        fun parse(name: String): DockerAction? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
