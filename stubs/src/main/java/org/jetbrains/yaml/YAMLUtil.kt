// Stand-in for the YAML plugin's YAMLUtil, written from this project's calls.
package org.jetbrains.yaml

import com.intellij.psi.PsiElement
import org.jetbrains.yaml.YAMLElementTypes.EOL
import org.jetbrains.yaml.YAMLElementTypes.INDENT
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping

object YAMLUtil {
    /** The column of the element's first character in its file. */
    @JvmStatic
    fun getIndentToThisElement(element: PsiElement): Int {
        var column = 0
        var current = element
        while (true) {
            val parent = current.parent ?: return column
            for (before in parent.children.takeWhile { it !== current }.asReversed()) {
                val text = before.text
                val lineBreak = text.lastIndexOf('\n')
                if (lineBreak >= 0) return column + text.length - lineBreak - 1
                column += text.length
            }
            current = parent
        }
    }

    /** Takes the line break and indent before the element, or after it when nothing is before it. */
    @JvmStatic
    fun deleteSurroundingWhitespace(element: PsiElement) {
        repeat(2) {
            val beside = element.prevSibling ?: element.nextSibling
            if (beside?.elementType == EOL || beside?.elementType == INDENT) beside.delete()
        }
    }

    /** Follows the keys from the top-level mapping. */
    @JvmStatic
    fun getQualifiedKeyInFile(file: YAMLFile, vararg key: String): YAMLKeyValue? {
        var mapping = file.documents.getOrNull(0)?.topLevelValue as? YAMLMapping
        var keyValue: YAMLKeyValue? = null
        for (name in key) {
            keyValue = mapping?.getKeyValueByKey(name) ?: return null
            mapping = keyValue.value as? YAMLMapping
        }
        return keyValue
    }

    /** Adds the missing keys of the path as nested mappings, with the value at the last key ("\n" leaves it empty). */
    @JvmStatic
    fun createI18nRecord(file: YAMLFile, key: Array<out String>, value: String): YAMLKeyValue? {
        val document = file.documents[0]
        var mapping = document.topLevelValue as? YAMLMapping
        var holder: YAMLKeyValue? = null
        for (index in key.indices) {
            val keyValue = mapping?.getKeyValueByKey(key[index])
            if (keyValue == null) {
                val text = key.drop(index).mapIndexed { depth, name -> "  ".repeat(depth) + name + ":" }.joinToString("\n") +
                    if (value == "\n") "" else " $value"
                val created = YAMLElementGenerator.getInstance(file.project).createDummyYamlWithText(text).documents[0].topLevelValue as YAMLMapping
                when {
                    mapping != null -> mapping.putKeyValue(created.keyValues[0])
                    holder != null -> holder.value = created
                    else -> document.add(created)
                }
                return getQualifiedKeyInFile(file, *key)
            }
            holder = keyValue
            mapping = keyValue.value as? YAMLMapping
        }
        return holder
    }
}
