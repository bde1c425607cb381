package com.altatix.highlighter

/** Where the type names of a type list come from: the open folder's sources, or its libraries. */
enum class TypeSortOrigin { WORKSPACE, LIBRARIES }
