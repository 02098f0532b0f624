/*
 * Checks StudioYamlPsiUtil by building or parsing YAML PSI through YAMLElementGenerator and
 * comparing the resulting text with expected YAML strings. The file helper parses text into a YAML
 * file, and edit runs an update on that file's root mapping and returns the edited text. Some
 * tests reuse one file across several calls, so each later assertion depends on the edits made
 * before it.
 */
package com.telsaria.ampintellij.yaml

import com.intellij.openapi.project.Project
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.addItem
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.addKeyValueBefore
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.addSequenceKey
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.addTextItem
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.asStringListSafely
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.createMappingSequenceItem
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.createOrUpdateRootMapping
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.createRecord
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.createScalarSequenceItem
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.createYamlKeyValue
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.createYamlMapping
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.createYamlSequence
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.deleteKey
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.deleteKeys
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.getKeyTextValue
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.getMappingValue
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.getOrCreateKey
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.getOrCreateKeyValue
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.getQualifiedKey
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.scalarValueText
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.sequenceValues
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.setChildMapping
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.setChildSequence
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.setOrDelete
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.setOrUpdateChildSequence
import com.telsaria.ampintellij.yaml.StudioYamlPsiUtil.unquotedValue
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLMapping
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StudioYamlPsiUtilTest {
    private val project = Project()

    private fun file(text: String): YAMLFile = YAMLElementGenerator.getInstance(project).createDummyYamlWithText(text)

    /**
     * Returns the whole file text after the update, so each assertion compares complete YAML
     * output.
     */
    private fun edit(text: String, update: YAMLMapping.() -> Unit) = file(text).apply { createOrUpdateRootMapping(update) }.text

    @Test
    fun buildsFromTextAndInitBlocks() {
        // Trailing line breaks are stripped from the built mapping, so the item text ends at
        // "port: 80" with no newline.
        val item = createMappingSequenceItem(project) { setOrDelete("name", "web"); setOrDelete("port", 80) }
        assertEquals("- name: web\n  port: 80", item.text)
        // Line breaks go only between items, so the sequence ends at "- b".
        val tags = createYamlSequence(project, listOf("a", "b").mapNotNull { createScalarSequenceItem(project, it) })
        assertEquals("tags:\n  - a\n  - b", createYamlKeyValue(project, "tags", tags).text)
        assertEquals("a: 1\nb: 2", createYamlMapping(project) { setOrDelete("a", 1); setOrDelete("b", 2) }.text)
        // "- a" parses to a sequence, so no mapping is found and first() throws.
        assertThrows<NoSuchElementException> { createYamlMapping(project, "- a") }
    }

    @Test
    fun readsValues() {
        // The list holds a quoted item, a blank item and an item followed by a comment.
        val mapping = createYamlMapping(project, "a:\n  b: \"x\"\nlist:\n  - 'one'\n  - \n  - two # note\ns: plain")
        assertEquals("x", mapping.getKeyTextValue("a", "b"))
        // s holds a scalar rather than a mapping, so the lookup for b stops and returns null.
        assertNull(mapping.getKeyTextValue("s", "b"))
        assertNull(mapping.getKeyTextValue("missing"))
        assertThrows<IllegalArgumentException> { mapping.getKeyTextValue() }
        val list = mapping.getKeyValueByKey("list")!!
        // scalarValueText unquotes 'one' and turns the blank item into null.
        assertEquals(listOf("one", null, "two"), list.sequenceValues.map { it.scalarValueText })
        // asStringListSafely neither nullizes nor unquotes, so the blank item comes back as an
        // empty string.
        assertEquals(listOf("one", "", "two"), list.asStringListSafely())
        assertEquals("plain", mapping.getKeyValueByKey("s")!!.unquotedValue)
    }

    @Test
    fun setsAndDeletesKeysInOrder() {
        val text = "name: demo\nversion: 1\n"
        val order = listOf("name", "description", "version", "tags")
        // description is at index 1 in order, and walking back finds name, so it goes after name.
        assertEquals("name: demo\ndescription: A demo\nversion: 1\n", edit(text) { setOrDelete("description", "A demo", order) })
        // No key comes before description in this order, so it goes in front of the current first
        // key.
        assertEquals("description: A demo\nname: demo\nversion: 1\n", edit(text) { setOrDelete("description", "A demo", listOf("description", "name")) })
        // Walking back from tags finds version, so the sequence is appended after it.
        assertEquals("name: demo\nversion: 1\ntags:\n  - a\n  - b\n", edit(text) { setOrDelete("tags", listOf("a", "b"), order) })
        assertEquals("name: demo\n", edit(text) { setOrDelete("version", null as String?) })
        assertEquals("version: 2\n", edit(text) { deleteKeys(listOf("name")); setOrDelete("version", 2) })
        assertEquals("name: demo\nmeta:\n  a: \"1\"\nversion: 1\n", edit(text) {
            addKeyValueBefore(createYamlKeyValue(project, "meta", createYamlMapping(project, "a: \"1\"")), getKeyValueByKey("version")!!)
        })
        // getOrCreateKey leaves the placeholder scalar, and flag is not in any order, so
        // putKeyValue appends it.
        assertEquals("name: demo\nversion: 1\nempty: dummy\nflag: true\n", edit(text) { getOrCreateKey("empty"); setOrDelete("flag", true) })
        assertEquals("name: demo\nversion: 1\nmap:\n  k: v\n", edit(text) {
            // The empty sequence is dropped because allowEmptySequence defaults to false, so no
            // seq key appears.
            addSequenceKey("seq", YAMLElementGenerator.getInstance(project).createEmptySequence())
            setOrDelete("map", mapOf("k" to "v"))
        })
    }

    @Test
    fun editsNestedMappingsAndSequences() {
        val path = listOf("spring", "datasource", "url")
        val file = file("name: demo\n")
        // The first two path segments become nested mappings, which sets url two levels deep.
        file.createOrUpdateRootMapping { setOrDelete(path, "jdbc:h2:mem") }
        assertEquals("name: demo\nspring:\n  datasource:\n    url: jdbc:h2:mem\n", file.text)
        file.createOrUpdateRootMapping { assertEquals("jdbc:h2:mem", getKeyTextValue(*path.toTypedArray())) }
        // Deleting url empties datasource and then spring, and removeEmpty removes each in turn,
        // leaving only name.
        file.createOrUpdateRootMapping { setOrDelete(path, null) }
        assertEquals("name: demo\n", file.text)

        // recreate replaces a's value with a scalar first, so b is discarded before c is set.
        assertEquals("a:\n  c: 3\n", edit("a:\n  b: 2\n") { setChildMapping("a", recreate = true) { setOrDelete("c", 3) } })
        edit("a:\n  b: 2\n") {
            // With removeEmpty off, a stays as a mapping with no keys.
            setChildMapping("a", removeEmpty = false) { deleteKey("b") }
            assertEquals(emptyList<Any>(), getMappingValue("a")!!.keyValues)
        }

        val services = file("")
        // The first pass creates the services sequence and the second updates it in place, giving
        // web0 then web1.
        repeat(2) { n ->
            services.createOrUpdateRootMapping {
                setOrUpdateChildSequence("services") {
                    addItem(createMappingSequenceItem(project) { setOrDelete("name", "web$n"); setOrDelete("port", 80) })
                }
            }
        }
        assertEquals("services:\n  - name: web0\n    port: 80\n  - name: web1\n    port: 80", services.text)
        // setChildSequence always builds a new sequence, so old is replaced rather than extended.
        assertEquals("x: 1\nl:\n  - a\n  - b\n", edit("x: 1\nl:\n  - old\n") { setChildSequence("l") { addTextItem("a"); addTextItem("b") } })
    }

    @Test
    fun createsFileRecords() {
        val file = file("")
        // createRecord creates a and b along the path and reads b back.
        assertEquals("c", file.createRecord(arrayOf("a", "b"), "c")!!.valueText)
        assertEquals("a:\n  b: c", file.text)
        // The new key gets a line-break value, so the text shows "d:" with nothing after it.
        file.getOrCreateKeyValue("a", "d")
        assertEquals("a:\n  b: c\n  d:", file.text)
        // The key now exists, so the second call finds it and returns that same element.
        assertEquals(file.getQualifiedKey("a", "d"), file.getOrCreateKeyValue("a", "d"))
    }
}
