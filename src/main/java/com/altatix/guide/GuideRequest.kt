package com.altatix.guide

/** A question about one of the app's features. */
data class GuideRequest(val feature: String? = null, val question: String = "")
