package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper of the app: wire types are Kotlin data classes. */
object Json {
    val mapper: ObjectMapper = JsonMapper.builder()
        .addModule(kotlinModule())
        // Clients may send fields a route does not read.
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
