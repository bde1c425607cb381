package com.altatix.client.datatree

/** A document of data (JSON or YAML) to show as a tree. */
data class DataText(val text: String = "")

/**
 * One node of the tree: [key] is the field name or `[index]`, [type] object, array, string,
 * number, boolean or null; scalars carry their [value], containers their [children].
 */
data class DataTreeNode(val key: String, val type: String, val value: String?, val children: List<DataTreeNode>)
