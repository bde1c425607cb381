package com.altatix.dataengineering.connector

/** A database a connector reaches: for the local engine, [database] is a file under the open folder. */
data class Binding(val connector: String = "sqlite", val database: String = "")
