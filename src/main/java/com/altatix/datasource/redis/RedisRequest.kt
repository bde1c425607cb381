package com.altatix.datasource.redis

/** One Redis command: its name and arguments, each sent as its own word (nothing is split or spliced). */
data class RedisRequest(val command: List<String> = emptyList())
