// Stand-in for the IntelliJ Platform's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
    /** Removes one pair of matching surrounding quotes, double or single. */
    @JvmStatic
    fun unquoteString(s: String): String =
        if (s.length > 1 && s[0] in "\"'" && s.last() == s[0]) s.substring(1, s.length - 1) else s
}
