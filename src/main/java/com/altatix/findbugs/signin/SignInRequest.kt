package com.altatix.findbugs.signin

/** A sign-in asked for (by the CLI or a hunt) that waits for the person to keep or decline it. */
data class SignInRequest(val id: String, val root: String, val name: String, val url: String, val askedAt: String)
