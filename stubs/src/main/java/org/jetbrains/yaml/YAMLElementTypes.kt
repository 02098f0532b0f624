// Stand-in for the YAML plugin's element types: the leaves of the stand-in's tree.
package org.jetbrains.yaml

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

object YAMLElementTypes {
    val EOL = IElementType("EOL")
    /** The spaces that start a line: they move with the block the line is in. */
    val INDENT = IElementType("INDENT")
    /** Other spaces and comments. */
    val SPACE = IElementType("SPACE")
    val COLON = IElementType("COLON")
    /** Keys, dashes and scalars. */
    val TEXT = IElementType("TEXT")
    val EOL_ELEMENTS = TokenSet(EOL, INDENT)
}
