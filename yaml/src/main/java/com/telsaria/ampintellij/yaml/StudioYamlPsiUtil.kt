/*
 * Builds and edits YAML PSI for the IDE by having YAMLElementGenerator parse small throwaway texts
 * into detached mappings, sequences and key-values, then grafting them into existing mappings and
 * files. A recurring pattern seeds a mapping with a placeholder "dummy: dummy" entry so that it
 * exists as a mapping, runs the caller's update lambda on it, and then deletes the placeholder.
 * Insertion helpers add their own EOL and indent tokens, and setKeyValue uses a keysOrder list to
 * place a new key after its nearest existing predecessor.
 */
package com.telsaria.ampintellij.yaml

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.text.nullize
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLUtil
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLSequenceItem
import org.jetbrains.yaml.psi.YAMLValue

object StudioYamlPsiUtil {
    /**
     * Parses text as a whole YAML file and returns the first mapping directly under its first
     * document; first() throws NoSuchElementException when the text yields no document or no
     * top-level mapping, for example a bare scalar.
     */
    fun createYamlMapping(project: Project, text: String): YAMLMapping {
        return getGenerator(project).createDummyYamlWithText(text)
            .documents
            .first()
            .childrenOfType<YAMLMapping>()
            .first()
    }
    /**
     * The placeholder entry makes the parsed text a mapping so that init has one to fill; it is
     * deleted after init runs, so a "dummy" key that init sets itself is removed as well.
     */
    fun createYamlMapping(project: Project, init: YAMLMapping.() -> Unit): YAMLMapping {
        val dummyMapping = createYamlMapping(project, text = "dummy: dummy")

        init(dummyMapping)

        dummyMapping.deleteKey("dummy")

        return dummyMapping
    }
    /**
     * Parses the text as the single item of a sequence under a throwaway key and returns that
     * item, or null when the value does not parse as a sequence.
     */
    fun createScalarSequenceItem(project: Project, text: String): YAMLSequenceItem? {
        val dummyKeyValue = getGenerator(project)
            .createYamlKeyValue("dummy", "- $text")

        return (dummyKeyValue.value as? YAMLSequence)?.items?.first()
    }
    /**
     * The mapping is built on its own first and then replaces the empty item's value; if the
     * generated item has no value, the replace is skipped and the item comes back empty.
     */
    fun createMappingSequenceItem(project: Project, init: YAMLMapping.() -> Unit): YAMLSequenceItem {
        val sequenceItem = getGenerator(project).createEmptySequenceItem()
        val dummyMapping = createYamlMapping(project, init)

        // delete trailing line breaks after the last key before adding...
        var child = dummyMapping.lastChild
        while (child !is YAMLKeyValue) {
            val prevChild = child.prevSibling

            if (PsiUtilCore.getElementType(child) in YAMLElementTypes.EOL_ELEMENTS) {
                child.delete()
            }

            child = prevChild
        }

        sequenceItem.value?.replace(dummyMapping)

        return sequenceItem
    }
    /**
     * Generates "key: dummy" so the key part is well formed, then swaps the placeholder scalar for
     * the given value.
     */
    fun createYamlKeyValue(project: Project, key: String, value: YAMLValue): YAMLKeyValue {
        val dummyKeyValue = getGenerator(project).createYamlKeyValue(key, "dummy")

        dummyKeyValue.value?.replace(value)

        return dummyKeyValue
    }
    /**
     * Empty list unless the receiver is a key-value whose value is a sequence.
     */
    val YAMLPsiElement.sequenceValues: List<YAMLSequenceItem> get() {
        return (this as? YAMLKeyValue)?.value?.let { it as? YAMLSequence }?.items ?: emptyList()
    }
    /**
     * Blank or whitespace-only scalar text gives null; any other text is returned with surrounding
     * quotes stripped by unquoteString.
     */
    val YAMLSequenceItem.scalarValueText: String? get() = (value as? YAMLScalar)?.textValue?.nullize(true)?.let { StringUtil.unquoteString(it) }
    fun YAMLSequence.addItem(item: YAMLSequenceItem) {
        // A separator EOL is needed only between items, so the first item is appended without one.
        if (!isEmpty) {
            add(getGenerator(project).createEol())
        }
        add(item)
    }
    val YAMLSequence.isEmpty: Boolean get() = items.isEmpty()
    /**
     * Appends the items in order, adding an EOL token between consecutive items and none after the
     * last.
     */
    fun createYamlSequence(project: Project, items: List<YAMLSequenceItem>): YAMLSequence {
        val sequence = getGenerator(project).createEmptySequence()

        items.forEachIndexed { index, it ->
            sequence.add(it)
            if (index < items.lastIndex && !it.text.trim().endsWith("\n")) {
                sequence.add(getGenerator(project).createEol())
            }
        }

        return sequence
    }
    fun YAMLKeyValue.createOrUpdateYamlMapping(update: YAMLMapping.() -> Unit) {
        // Pending document edits are committed first so the PSI read and changed below matches the
        // document text.
        commitDocumentIfRequired(file = containingFile)
        val existingMapping = value as? YAMLMapping
        var mapping = existingMapping
        // Any value that is not a mapping, scalars included, is replaced by a placeholder mapping
        // and its old content is lost.
        if (mapping == null) {
            value = createYamlMapping(
                project = project,
                text = "dummy: dummy"
            )
            // Returns without calling update if the assigned value does not read back as a
            // mapping.
            mapping = value as? YAMLMapping ?: return
        }

        update(mapping)

        // The placeholder is removed only from a mapping created here, so keys in an existing
        // mapping are never touched by this cleanup.
        if (existingMapping == null) {
            mapping.deleteKey("dummy")
        }
    }
    private fun commitDocumentIfRequired(file: PsiFile) {
        val documentManager = PsiDocumentManager.getInstance(file.project)
        // getCachedDocument gives null when no document is loaded for the file, and then there is
        // nothing to commit.
        val document = documentManager.getCachedDocument(file)
        if (document != null && documentManager.isUncommited(document)) {
            documentManager.commitDocument(document)
        }
    }
    fun YAMLFile.createOrUpdateRootMapping(update: YAMLMapping.() -> Unit) {
        // No-op for a file without documents; findChildOfType searches all descendants, so the
        // mapping found is the first one in the tree under the first document.
        val document = documents.getOrNull(0) ?: return
        val existingMapping = PsiTreeUtil.findChildOfType(document, YAMLMapping::class.java)
        // document.add returns the inserted element, and that element, not the generated one, is
        // the mapping passed to update.
        val mapping = existingMapping ?: document.add(
            getGenerator(project).createDummyYamlWithText("dummy: dummy")
                .documents[0]
                .topLevelValue
            as YAMLMapping
        ) as YAMLMapping

        update(mapping)

        if (existingMapping == null) {
            mapping.deleteKey("dummy")
        }
    }
    fun YAMLMapping.addSequenceKey(
        key: String,
        yamlSequence: YAMLSequence,
        allowEmptySequence: Boolean = false,
        keysOrder: List<String> = emptyList()
    ) {
        // An empty sequence is skipped unless allowEmptySequence is set, so no key with an empty
        // list is written.
        if (yamlSequence.isEmpty && !allowEmptySequence) return

        val keyValue = createYamlKeyValue(project, key, yamlSequence)
        setKeyValue(keyValue, keysOrder)
    }
    fun YAMLMapping.addKey(key: String, value: YAMLValue) {
        // Ignores any key ordering; putKeyValue chooses where the key goes.
        putKeyValue(createYamlKeyValue(project, key, value))
    }
    fun YAMLMapping.addKeyValueBefore(keyValue: YAMLKeyValue, anchor: YAMLKeyValue) {
        // The indent is measured before insertion so the new key lines up with this mapping's
        // other keys.
        val indentToThisElement = YAMLUtil.getIndentToThisElement(this)

        val addedKeyValue = addBefore(keyValue, anchor)
        // Places an EOL and an indent after the inserted key so that the anchor still starts on
        // its own indented line.
        addAfter(getGenerator(project).createIndent(indentToThisElement), addAfter(getGenerator(project).createEol(), addedKeyValue))

        // remove everything between the previous key and the inserted one
        var prevElement = addedKeyValue.prevSibling
        // Each step moves one sibling back and deletes the one just passed, so everything between
        // the previous key and the inserted one is removed, comments included; with no previous
        // key every earlier sibling is removed.
        while (prevElement != null && prevElement !is YAMLKeyValue) {
            prevElement = prevElement.prevSibling
            prevElement?.nextSibling?.delete()
        }

        // The deleted separator is rebuilt as one EOL plus indent; for example, inserting x before
        // b in "a, EOL, indent, b" ends as a, EOL, indent, x, EOL, indent, b.
        if (prevElement != null) {
            addAfter(getGenerator(project).createEol(), prevElement)
            addBefore(getGenerator(project).createIndent(indentToThisElement), addedKeyValue)
        }
    }
    /**
     * A null value removes the key; otherwise the text is written as the raw scalar, optionally
     * wrapped in double quotes.
     */
    fun YAMLMapping.setOrDelete(key: String, value: String?, keysOrder: List<String> = emptyList(), useQuotes: Boolean = false) {
        if (value == null) {
            deleteKey(key)
        } else {
            setKeyValue(key, if (useQuotes) "\"$value\"" else value, keysOrder)
        }
    }
    fun YAMLMapping.setOrDelete(key: String, value: Int?, keysOrder: List<String> = emptyList()) {
        setOrDelete(key, value?.toString(), keysOrder)
    }
    /**
     * Treats the list as a path: every key except the last names a nested mapping created as
     * needed, so ["a", "b"] with "x" writes b: x inside a. The same keysOrder is applied at every
     * level, and a null value that empties a parent mapping deletes the parent too, since
     * removeEmpty defaults to true.
     */
    fun YAMLMapping.setOrDelete(key: List<String>, value: String?, keysOrder: List<String> = emptyList(), useQuotes: Boolean = false) {
        if (key.isEmpty()) return

        if (key.size == 1) {
            setOrDelete(key[0], value, keysOrder, useQuotes)
        } else {
            setChildMapping(key.subList(0, key.size - 1), keysOrder = keysOrder) {
                setOrDelete(key.last(), value, keysOrder, useQuotes)
            }
        }
    }
    /**
     * Recurses one key per level, passing recreate, removeEmpty and keysOrder down to every level.
     */
    fun YAMLMapping.setChildMapping(key: List<String>, recreate: Boolean = false, removeEmpty: Boolean = true, keysOrder: List<String> = emptyList(), update: YAMLMapping.() -> Unit) {
        if (key.isEmpty()) return

        if (key.size == 1) {
            setChildMapping(key[0], recreate, removeEmpty, keysOrder, update)
        } else {
            setChildMapping(key[0], recreate, removeEmpty, keysOrder) {
                setChildMapping(key.subList(1, key.size), recreate, removeEmpty, keysOrder, update)
            }
        }
    }
    fun YAMLMapping.setChildMapping(key: String, recreate: Boolean = false, removeEmpty: Boolean = true, keysOrder: List<String> = emptyList(), update: YAMLMapping.() -> Unit) {
        // Without recreate, a missing key is first created with a placeholder scalar; with
        // recreate, the value is always overwritten, which discards the existing content.
        if (!recreate) {
            if (getKeyTextValue(key) == null) {
                setOrDelete(key, "dummy", keysOrder)
            }
        } else {
            setOrDelete(key, "dummy", keysOrder)
        }

        // createOrUpdateYamlMapping turns the placeholder scalar into a mapping before running
        // update.
        getKeyValueByKey(key)?.createOrUpdateYamlMapping(update)

        (getKeyValueByKey(key)?.value as? YAMLMapping)?.let { mapping ->
            if (removeEmpty && mapping.keyValues.isEmpty()) {
                deleteKey(key)
            }
        }
    }
    /**
     * Always builds a fresh sequence, so existing items are replaced rather than extended; an
     * empty result deletes the key, and the sequence is still returned.
     */
    fun YAMLMapping.setChildSequence(key: String, keysOrder: List<String> = emptyList(), update: YAMLSequence.() -> Unit): YAMLSequence {
        val childSequence = getGenerator(project).createEmptySequence()
        update(childSequence)
        if (childSequence.isEmpty) {
            deleteKey(key)
        } else {
            setKeyValue(key, "dummy", keysOrder)
            getKeyValueByKey(key)?.setValue(childSequence)
        }

        return childSequence
    }
    fun YAMLMapping.setOrUpdateChildSequence(key: String, removeEmpty: Boolean = true, keysOrder: List<String> = emptyList(), update: YAMLSequence.() -> Unit) {
        // An existing sequence is edited in place, so only a newly built one has to be attached
        // under the key.
        val existingSequence = (getKeyValueByKey(key)?.value as? YAMLSequence)
        val childSequence = existingSequence ?: getGenerator(project).createEmptySequence()
        update(childSequence)
        if (childSequence.isEmpty) {
            // With removeEmpty off, an existing empty sequence is kept, and a new empty one is
            // simply not attached.
            if (removeEmpty) {
                deleteKey(key)
            }
        } else if (existingSequence == null) {
            setKeyValue(key, "dummy", keysOrder)
            getKeyValueByKey(key)?.setValue(childSequence)
        }
    }
    fun YAMLSequence.addTextItem(text: String) {
        // Text that does not parse into a sequence item is silently skipped.
        createScalarSequenceItem(project, text)?.let { addItem(it) }
    }
    fun YAMLMapping.deleteKeys(keys: Collection<String>) {
        keys.forEach { deleteKey(it) }
    }
    fun YAMLMapping.deleteKey(key: String) {
        // A missing key leaves the mapping unchanged.
        getKeyValueByKey(key)?.apply(::deleteKeyValue)

        firstChild?.let {
            // drop a document element left as the first child of the mapping
            if (it is YAMLDocument) {
                it.delete()
            }
        }
    }
    /**
     * Ordered placement is used only for a new key listed in keysOrder; existing or unlisted keys
     * go through putKeyValue. The loop scans backward from the key's predecessor for the nearest
     * one present: with order [a, b, c] and keys a and c present, b is placed after a.
     */
    fun YAMLMapping.setKeyValue(keyValue: YAMLKeyValue, keysOrder: List<String> = emptyList()) {
        val key = keyValue.keyText
        if (getKeyValueByKey(key) == null && keysOrder.contains(key)) {
            val existingKeyValues = keyValues.associateBy { it.keyText }
            val indentToThisElement = YAMLUtil.getIndentToThisElement(this)

            for (index in keysOrder.indexOf(key) - 1 downTo 0) {
                val existingKeyValue = existingKeyValues[keysOrder[index]]
                if (existingKeyValue != null) {
                    // The nested calls build existing key, EOL, indent, then the new key, in that
                    // order.
                    addAfter(
                        keyValue,
                        addAfter(
                            getGenerator(project).createIndent(indentToThisElement),
                            addAfter(getGenerator(project).createEol(), existingKeyValue)
                        )
                    )

                    return
                }
            }

            val firstKeyValue = keyValues.firstOrNull()
            // If no earlier key in the order is present, the key goes first in the mapping, or is
            // simply put when the mapping is empty.
            if (firstKeyValue == null) {
                putKeyValue(keyValue)
            } else {
                // The EOL goes in before the first key and the new key goes in before that EOL,
                // giving new key, EOL, indent, old first key.
                val eol = addBefore(getGenerator(project).createEol(), firstKeyValue)
                addAfter(getGenerator(project).createIndent(indentToThisElement), eol)
                addBefore(keyValue, eol)
            }
        } else {
            putKeyValue(keyValue)
        }
    }
    fun YAMLMapping.setKeyValue(key: String, value: String, keysOrder: List<String> = emptyList()) {
        val keyValue = getGenerator(project).createYamlKeyValue(key, value)
        setKeyValue(keyValue, keysOrder)
    }
    fun YAMLMapping.setOrDelete(key: String, value: Boolean?, keysOrder: List<String> = emptyList()) {
        setOrDelete(key, value?.toString(), keysOrder)
    }
    /**
     * Entries become scalars in a detached mapping seeded and cleaned like createYamlMapping;
     * keysOrder orders the entries, while the key's own position in this mapping comes from
     * putKeyValue.
     */
    fun YAMLMapping.setOrDelete(key: String, map: Map<String, String>?, keysOrder: List<String> = emptyList()) {
        if (map.isNullOrEmpty()) {
            deleteKey(key)
        } else {
            val yamlMap = createYamlMapping(project, text = "dummy: dummy")
            map.forEach { (k, v) ->
                yamlMap.setOrDelete(k, v, keysOrder)
            }
            yamlMap.deleteKey("dummy")

            addKey(key, yamlMap)
        }
    }
    fun YAMLMapping.setOrDelete(key: String, list: List<String>?, keysOrder: List<String> = emptyList()) {
        if (list.isNullOrEmpty()) {
            deleteKey(key)
        } else {
            // Strings that do not parse into sequence items are dropped, and keysOrder sets where
            // the key goes.
            val yamlSequence = createYamlSequence(project,
                items = list.mapNotNull { createScalarSequenceItem(project, it) }
            )
            val yamlKeyValue = createYamlKeyValue(project, key, yamlSequence)
            setKeyValue(yamlKeyValue, keysOrder)
        }
    }
    fun YAMLMapping.getMappingValue(key: String) = getKeyValueByKey(key)?.value as? YAMLMapping
    fun YAMLMapping.getKeyTextValue(vararg key: String): String? {
        // The vararg is a key path; an empty path throws IllegalArgumentException, and null comes
        // back when any key on the path is missing or an intermediate value is not a mapping.
        require(key.isNotEmpty()) { "Array must not be empty" }
        return if (key.size == 1) {
            getKeyValueByKey(key[0])?.valueText
        } else {
            getMappingValue(key[0])?.getKeyTextValue(*key.copyOfRange(1, key.size))
        }
    }
    fun YAMLMapping.getOrCreateKey(key: String): YAMLKeyValue {
        var keyValue = getKeyValueByKey(key)
        if (keyValue == null) {
            putKeyValue(getGenerator(project).createYamlKeyValue(key, "dummy"))
            // Throws if the key just put cannot be found again.
            keyValue = getKeyValueByKey(key) ?: throw RuntimeException("Can't create key '$key'")
        }
        return keyValue
    }
    fun YAMLKeyValue.asStringListSafely(): List<String>? {
        return (value as? YAMLSequence)?.parseScalarListSafely()
    }
    fun YAMLSequence.parseScalarListSafely(): List<String> {
        // Items whose value is not a scalar, such as nested mappings, are skipped.
        return items.mapNotNull { (it.value as? YAMLScalar)?.textValue }
    }
    val YAMLKeyValue.unquotedValue: String get() = StringUtil.unquoteString(valueText)
    fun YAMLPsiElement.deleteWithSurroundingWhitespace() {
        YAMLUtil.deleteSurroundingWhitespace(this)
        delete()
    }
    fun YAMLFile.createRecord(key: Array<String>, value: String): YAMLKeyValue? {
        // createI18nRecord inserts the nested key path; the key-value is then looked up again and
        // is null when that lookup fails.
        YAMLUtil.createI18nRecord(this, key, value)
        return getQualifiedKey(*key)
    }

    fun YAMLFile.getQualifiedKey(vararg key: String): YAMLKeyValue? {
        return YAMLUtil.getQualifiedKeyInFile(this, *key)
    }

    fun YAMLFile.getOrCreateKeyValue(vararg key: String): YAMLKeyValue {
        return getQualifiedKey(*key) ?: run {
            // A missing key path is created with "\n" as its value; if it still cannot be found,
            // the exception names the path joined with ':'.
            YAMLUtil.createI18nRecord(this, key, "\n")
            getQualifiedKey(*key) ?: throw RuntimeException("Could not create '${key.joinToString(":")}' key")
        }
    }

    private fun getGenerator(project: Project) = YAMLElementGenerator.getInstance(project)

}

fun String.unquote(): String =
        StringUtil.unquoteString(this)

/**
 * Returns only direct children of type T, in tree order.
 */
inline fun <reified T : PsiElement> PsiElement.childrenOfType() =
        PsiTreeUtil.getChildrenOfTypeAsList(this, T::class.java)
