// Stand-in for the IntelliJ Platform's string extension.
package com.intellij.util.text

/** Null for an empty string, and for a blank one when nullizeSpaces is set. */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
    if (isNullOrEmpty() || nullizeSpaces && isBlank()) null else this
