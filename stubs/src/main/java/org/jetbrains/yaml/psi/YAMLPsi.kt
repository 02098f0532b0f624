// Stand-ins for the YAML plugin's PSI, written from this project's calls; block YAML only. Like the
// IDE's formatter after a write, an element inserted into a YAML element lands indented for where
// it stands, and the lines of a moved block move with it.
package org.jetbrains.yaml.psi

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.yaml.YAMLElementTypes.COLON
import org.jetbrains.yaml.YAMLElementTypes.EOL
import org.jetbrains.yaml.YAMLElementTypes.INDENT
import org.jetbrains.yaml.YAMLElementTypes.SPACE
import org.jetbrains.yaml.YAMLUtil

open class YAMLPsiElement : PsiElement() {
    override fun insert(element: PsiElement, anchor: PsiElement?, after: Int): PsiElement {
        val column = YAMLUtil.getIndentToThisElement(element)
        super.insert(element, anchor, after)
        format(element)
        shift(element, YAMLUtil.getIndentToThisElement(element) - column)
        return element
    }

    protected open fun format(child: PsiElement) {}

    protected val firstValue: YAMLValue? get() = children.firstNotNullOfOrNull { it as? YAMLValue }

    private fun shift(element: PsiElement, by: Int) {
        if (by == 0) return
        for (child in element.children) {
            if (child.elementType == INDENT) child.leafText = " ".repeat(maxOf(0, child.leafText.length + by))
            shift(child, by)
        }
    }
}

open class YAMLValue : YAMLPsiElement() {
    /** A key-value or item put after a line break starts at the block's column. */
    override fun format(child: PsiElement) {
        if ((child is YAMLKeyValue || child is YAMLSequenceItem) && child.prevSibling?.elementType == EOL) {
            addBefore(PsiElement(INDENT, " ".repeat(YAMLUtil.getIndentToThisElement(this))), child)
        }
    }
}

class YAMLMapping : YAMLValue() {
    val keyValues: List<YAMLKeyValue> get() = children.filterIsInstance<YAMLKeyValue>()

    fun getKeyValueByKey(keyText: String) = keyValues.firstOrNull { it.keyText == keyText }

    /** Replaces the value of a key that is there, else adds the key-value on a line of its own at the end. */
    fun putKeyValue(keyValue: YAMLKeyValue) {
        val existing = getKeyValueByKey(keyValue.keyText)
        if (existing != null) {
            existing.setValue(keyValue.value)
        } else {
            if (keyValues.isNotEmpty()) add(PsiElement(EOL, "\n"))
            add(keyValue)
        }
    }

    fun deleteKeyValue(keyValue: YAMLKeyValue) {
        YAMLUtil.deleteSurroundingWhitespace(keyValue)
        keyValue.delete()
    }
}

class YAMLSequence : YAMLValue() {
    val items: List<YAMLSequenceItem> get() = children.filterIsInstance<YAMLSequenceItem>()
}

class YAMLScalar : YAMLValue() {
    val textValue: String get() = StringUtil.unquoteString(text)
}

class YAMLKeyValue : YAMLPsiElement() {
    val keyText: String get() = StringUtil.unquoteString(firstChild.text)

    // The callers both assign value and call setValue(), as the IDE's Java class allows; the
    // renamed setter lets this Kotlin class offer both.
    var value: YAMLValue?
        get() = firstValue
        @JvmName("assignValue") set(value) = setValue(value)

    fun setValue(value: YAMLValue?) {
        if (value == null) this.value?.delete() else this.value?.replace(value) ?: add(value)
    }

    /** A scalar's value, else the value's text; "" when there is none. */
    val valueText: String get() = value.let { if (it is YAMLScalar) it.textValue else it?.text ?: "" }

    /** A new value replaces what followed the colon: a scalar after a space, a block on the next line two columns deeper. */
    override fun format(child: PsiElement) {
        if (child !is YAMLValue) return
        while (child.prevSibling.elementType != COLON) child.prevSibling.delete()
        if (child is YAMLScalar) {
            addBefore(PsiElement(SPACE, " "), child)
        } else {
            addBefore(PsiElement(EOL, "\n"), child)
            addBefore(PsiElement(INDENT, " ".repeat(YAMLUtil.getIndentToThisElement(this) + 2)), child)
        }
    }
}

class YAMLSequenceItem : YAMLPsiElement() {
    val value: YAMLValue? get() = firstValue
}

class YAMLDocument : YAMLPsiElement() {
    val topLevelValue: YAMLValue? get() = firstValue
}

class YAMLFile : PsiFile() {
    val documents: List<YAMLDocument> get() = children.filterIsInstance<YAMLDocument>()
}
