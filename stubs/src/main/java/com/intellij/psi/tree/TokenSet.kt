// Stand-ins for the IntelliJ Platform's element types and sets of them.
package com.intellij.psi.tree

class IElementType(private val debugName: String) {
    override fun toString() = debugName
}

class TokenSet(vararg types: IElementType) {
    private val types = types.toSet()

    operator fun contains(type: IElementType?) = type in types
}
