package com.altatix.findbugs.signin

/** A sign-in the person made by hand, kept under [name] for tests to start from. */
data class SignInKept(val name: String, val url: String, val kept: Boolean, val message: String? = null)
