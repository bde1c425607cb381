package com.altatix.sourceparser.usage

/** How a name is used at a place: where it is declared, or a call to it. */
enum class UsageKind { DECLARATION, CALL }
