// Stand-in for the YAML plugin's element generator, with a parser of block YAML behind it.
package org.jetbrains.yaml

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.YAMLElementTypes.COLON
import org.jetbrains.yaml.YAMLElementTypes.EOL
import org.jetbrains.yaml.YAMLElementTypes.INDENT
import org.jetbrains.yaml.YAMLElementTypes.SPACE
import org.jetbrains.yaml.YAMLElementTypes.TEXT
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLSequenceItem

class YAMLElementGenerator(private val project: Project) {
    fun createDummyYamlWithText(text: String): YAMLFile = Parser(project, text).parse()

    /** A scalar on the key's line; a value that parses to a mapping or sequence on the lines below, two columns deeper. */
    fun createYamlKeyValue(keyName: String, valueText: String): YAMLKeyValue {
        val value = createDummyYamlWithText(valueText).documents[0].topLevelValue
        val text = if (value is YAMLMapping || value is YAMLSequence) {
            "$keyName:\n" + valueText.lines().joinToString("\n") { "  $it" }
        } else {
            "$keyName: $valueText"
        }
        return PsiTreeUtil.findChildOfType(createDummyYamlWithText(text), YAMLKeyValue::class.java)!!
    }

    fun createEmptySequence() = YAMLSequence().also { it.project = project }

    fun createEmptySequenceItem() = PsiTreeUtil.findChildOfType(createDummyYamlWithText("- "), YAMLSequenceItem::class.java)!!

    fun createEol() = PsiElement(EOL, "\n")

    fun createIndent(size: Int) = PsiElement(INDENT, " ".repeat(size))

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = YAMLElementGenerator(project)
    }
}

/** The colon that ends a key: followed by a space or the end of the line. */
private val KEY_COLON = Regex(":( |$)")

/** What follows a plain scalar on its line: a comment, or trailing spaces. */
private val SCALAR_TAIL = Regex("""\s+#.*|\s*$""")

/** Reads block YAML line by line; every character of the text ends up in a leaf. */
private class Parser(private val project: Project, text: String) {
    private class Line(val indent: Int, val body: String)

    private val lines = text.split('\n').map { Line(it.length - it.trimStart(' ').length, it.trimStart(' ')) }.toMutableList()
    private var i = -1

    fun parse() = node(YAMLFile()).apply {
        val document = append(node(YAMLDocument()))
        val first = next(0)
        gap(document, first)
        if (first < lines.size) value(document)
        gap(document, lines.size)
    }

    private fun <T : PsiElement> node(element: T) = element.also { it.project = project }

    private fun next(from: Int) = (from until lines.size).firstOrNull { lines[it].body.isNotBlank() && !lines[it].body.startsWith("#") } ?: lines.size

    private fun isDash(body: String) = body == "-" || body.startsWith("- ")

    private fun keyEnd(body: String): Int {
        if (body.isEmpty() || body[0] == '#' || isDash(body)) return -1
        val from = if (body[0] in "\"'") body.indexOf(body[0], 1) + 1 else 0
        return KEY_COLON.find(body, from)?.range?.first ?: -1
    }

    /** The line breaks, blank lines and comments after line i up to line j's body, or to the end of the text. */
    private fun gap(parent: PsiElement, j: Int) {
        while (i < minOf(j, lines.size - 1)) {
            if (i >= 0) parent.append(PsiElement(EOL, "\n"))
            val line = lines[++i]
            if (line.indent > 0 || i == j) parent.append(PsiElement(INDENT, " ".repeat(line.indent)))
            if (i != j && line.body.isNotEmpty()) parent.append(PsiElement(SPACE, line.body))
        }
    }

    private fun value(parent: PsiElement) {
        val line = lines[i]
        when {
            isDash(line.body) -> block(parent.append(node(YAMLSequence())), line.indent, ::isDash, ::item)
            keyEnd(line.body) >= 0 -> block(parent.append(node(YAMLMapping())), line.indent, { keyEnd(it) >= 0 }, ::keyValue)
            else -> scalar(parent, line.body)
        }
    }

    private fun block(block: PsiElement, indent: Int, continues: (String) -> Boolean, entry: (PsiElement) -> Unit) {
        while (true) {
            entry(block)
            val j = next(i + 1)
            if (j == lines.size || lines[j].indent != indent || !continues(lines[j].body)) return
            gap(block, j)
        }
    }

    private fun keyValue(mapping: PsiElement) {
        val body = lines[i].body
        val end = keyEnd(body)
        val keyValue = mapping.append(node(YAMLKeyValue()))
        keyValue.append(PsiElement(TEXT, body.substring(0, end)))
        keyValue.append(PsiElement(COLON, ":"))
        rest(keyValue, body.substring(end + 1), false)
    }

    private fun item(sequence: PsiElement) {
        val item = sequence.append(node(YAMLSequenceItem()))
        item.append(PsiElement(TEXT, "-"))
        rest(item, lines[i].body.substring(1), true)
    }

    /** What follows a colon or a dash: a value on the same line, a block on the lines below, or none. */
    private fun rest(parent: PsiElement, text: String, inItem: Boolean) {
        val indent = lines[i].indent
        val value = text.trimStart()
        val spaces = text.substring(0, text.length - value.length)
        if (value.startsWith("#") || value.isEmpty() && !(inItem && text.isNotEmpty())) {
            if (text.isNotEmpty()) parent.append(PsiElement(SPACE, text))
            val j = next(i + 1)
            if (j < lines.size && (lines[j].indent > indent || !inItem && lines[j].indent == indent && isDash(lines[j].body))) {
                gap(parent, j)
                value(parent)
            }
        } else {
            parent.append(PsiElement(SPACE, spaces))
            if (inItem && (isDash(value) || keyEnd(value) >= 0)) {
                // A block that starts on the item's line is read as if its line began after the dash.
                lines[i] = Line(indent + 1 + spaces.length, value)
                value(parent)
            } else {
                scalar(parent, value)
            }
        }
    }

    private fun scalar(parent: PsiElement, text: String) {
        val quoted = text.isNotEmpty() && text[0] in "\"'" && text.indexOf(text[0], 1) > 0
        val end = if (quoted) text.indexOf(text[0], 1) + 1 else SCALAR_TAIL.find(text)!!.range.first
        parent.append(node(YAMLScalar())).append(PsiElement(TEXT, text.substring(0, end)))
        if (end < text.length) parent.append(PsiElement(SPACE, text.substring(end)))
    }
}
