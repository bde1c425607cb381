package com.altatix.client.request

/** The dotted Python package to draw, such as `app.models`; blank draws every module of the folder. */
data class PythonPackageRequest(val name: String = "")
