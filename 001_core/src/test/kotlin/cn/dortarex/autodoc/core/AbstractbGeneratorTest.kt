/*
 * Tests AbstractbGenerator's parameter resolution and common-field merging through an anonymous
 * subclass and CoreExample. The cases cover description lookup by prefixed then bare name,
 * nullability taken from the required set, value fallbacks, JSON rendering of values and dropping
 * undescribed fields. One test swaps System.err to capture the missing-description warning and
 * restores it in finally.
 */
package cn.dortarex.autodoc.core

import cn.dortarex.autodoc.core.model.Field
import example.CoreExample
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AbstractbGeneratorTest {

    /**
     * Wraps addField in a public merge method so the tests can call it directly.
     */
    private val generator = object : AbstractbGenerator() {
        fun merge(fields: MutableSet<Field>, comFields: Set<Field>) = addField(fields, comFields)
    }

    @Test
    fun `example resolves parameters in key order and merges the common field`() {
        // Expects avatarUrl before userName, userName non-nullable because it is in the required
        // set, and the common id field added last.
        val result = CoreExample().run(arrayOf("userName=Tom", "avatarUrl=http://a/b.png")).toList()
        assertEquals(listOf(Field("avatarUrl", "头像", "http://a/b.png", "", true),
                Field("userName", "用户名", "Tom", "", false),
                Field("id", "主键", nullable = false)), result)
    }

    @Test
    fun `prefixed name first, then the bare name, nullable from the prefixed required set`() {
        val fields = setOf(Field("user.age", "用户年龄"), Field("age", "年龄"), Field("user.name", ""), Field("name", "名称"))
        // The user. prefix is tried first, so age takes 用户年龄 from user.age and is required. name
        // falls back to 名称 because user.name has an empty description.
        val result = generator.resolveParamFields(setOf("user.age"), mapOf("name" to "Tom", "age" to 3), fields, "/u", "user.")
        assertEquals(listOf(Field("age", "用户年龄", "3", "", false), Field("name", "名称", "Tom", "", true)), result)
    }

    @Test
    fun `value falls back to the field value, then defaultVal, then empty, and a missing description is reported`() {
        val fields = setOf(Field("a", "A", value = "fv", defaultVal = "dv"), Field("b", "B", defaultVal = "dv"))
        val err = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(err, true, "UTF-8"))
        try {
            // An empty or null value falls back to the field's value, then to its defaultVal; c
            // has no described field, so it gets empty strings and one warning.
            assertEquals("fv", generator.resolveParamField("a", "", emptySet(), fields, "/p").value)
            assertEquals("dv", generator.resolveParamField("b", null, emptySet(), fields, "/p").value)
            assertEquals(Field("c", "", "", ""), generator.resolveParamField("c", null, emptySet(), fields, "/p"))
        } finally {
            System.setErr(stderr)
        }
        assertEquals("[/p]未找到字段[c]的描述", err.toString("UTF-8").trim())
    }

    @Test
    fun `values are kept as JSON text`() {
        val values = mapOf("list" to listOf(1, 2), "json" to "{ \"a\" : [1, 2] }", "text" to "{ not json", "number" to 3)
        // Results follow the sorted keys json, list, number, text. The list and the JSON string
        // become compact JSON, 3 becomes "3", and the malformed text is kept unchanged.
        assertEquals(listOf("{\"a\":[1,2]}", "[1,2]", "3", "{ not json"),
                generator.resolveParamFields(emptySet(), values, emptySet(), "/p").map { it.value })
    }

    @Test
    fun `addField drops undescribed fields whose last segment is a common field`() {
        // a.id has no description and its last segment is the common field id, so it is dropped;
        // b.id keeps its own description and stays.
        val fields = mutableSetOf(Field("a.id"), Field("b.id", "B 主键"), Field("name"))
        val id = Field("id", "主键")
        generator.merge(fields, setOf(id))
        assertEquals(setOf(Field("b.id", "B 主键"), Field("name"), id), fields)
    }
}
