/*
 * Tests the table-to-JSON Field generator against an in-memory H2 table. Each run creates t_user,
 * lets a configure lambda adjust the generator and calls it, and the test then reads the written
 * JSON back. The cases cover the default path field/<table>.json and fileName, an existing file
 * left alone unless cover or replaceAll is set, merging with existing and common entries, and
 * lockUse blocking while a child JVM holds the lock.
 */
package cn.dortarex.autodoc.gen

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FieldTest {

    private val dir = Files.createTempDirectory("field").toFile()

    private val file = File(dir, "field/t_user.json")

    /**
     * Trailing tokens fail the read, so a shorter rewrite that left old bytes after the array
     * would be caught.
     */
    private val objectMapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

    /**
     * An unnamed H2 memory database is private to its connection, so each call gets a fresh t_user
     * and CREATE TABLE never clashes.
     */
    private fun generate(configure: Field.() -> Unit = {}) = DriverManager.getConnection("jdbc:h2:mem:").use {
        it.createStatement().execute("""CREATE TABLE t_user (user_name VARCHAR(50) NOT NULL COMMENT '用户名',
            amount DECIMAL(10, 2) DEFAULT 0 COMMENT '金额', created_at TIMESTAMP NOT NULL COMMENT '创建时间', remark VARCHAR(200))""")
        val field = Field()
        field.extension.basePath = dir
        // Runs after basePath is set and before call reads the columns, so a test may override
        // either.
        field.configure()
        field.call(it, "t_user")
    }

    private fun entry(desc: String, name: String, nullable: Boolean, type: String, defaultVal: String? = null) =
            mapOf("desc" to desc, "name" to name, "nullable" to nullable, "type" to type, "defaultVal" to defaultVal)

    /**
     * TIMESTAMP maps to Long, DECIMAL keeps precision and scale, and remark, having no comment,
     * gets an empty desc.
     */
    private val columns = listOf(entry("用户名", "userName", false, "String(50)"), entry("金额", "amount", true, "BigDecimal(10,2)", "0"),
            entry("创建时间", "createdAt", false, "Long"), entry("", "remark", true, "String(200)"))

    private fun read(file: File) = objectMapper.readValue(file, List::class.java)

    @Test
    fun `writes the table's columns to field json, or to fileName`() {
        generate()
        assertEquals(columns, read(file))
        generate { fileName = "user.json" }
        assertEquals(columns, read(File(dir, "field/user.json")))
    }

    @Test
    fun `an existing file is left alone without replaceAll or cover`() {
        file.parentFile.mkdirs()
        file.writeText("[]")
        generate()
        // The pre-written [] survives, so nothing was written.
        assertEquals("[]", file.readText())
    }

    @Test
    fun `cover keeps described entries, replaces undescribed ones and cuts the file`() {
        file.parentFile.mkdirs()
        val kept = entry("姓名", "userName", false, "String(50)")
        objectMapper.writeValue(file, listOf(kept, entry("", "remark", true, "x".repeat(2000))))
        generate { cover = true }
        // The described userName entry is kept, the column's entry is added with id
        // TUser_userName, and the undescribed 2000-character remark is replaced by the column's
        // entry.
        assertEquals(listOf(kept, columns[0].plus("id" to "TUser_userName")) + columns.drop(1), read(file))
    }

    @Test
    fun `replaceAll skips a column of the common field json and gives a differing clash an id`() {
        file.parentFile.mkdirs()
        // field.json in basePath holds the common fields; remark is listed there, so it is left
        // out of the output.
        objectMapper.writeValue(File(dir, "field.json"), listOf(mapOf("desc" to "备注", "name" to "remark")))
        val clash = entry("用户名", "userName", true, "String(50)")
        objectMapper.writeValue(file, listOf(clash))
        generate { extension.replaceAll = true }
        // The existing userName entry differs only in nullable, so both are kept, the new one gets
        // an id, and subList(1, 3) leaves out remark.
        assertEquals(listOf(clash, columns[0].plus("id" to "TUser_userName")) + columns.subList(1, 3), read(file))
    }

    @Test
    fun `lockUse waits while another process holds the lock`() {
        val lockFile = File(dir, "lock.json")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // A child JVM on the same class path runs LockHolder; reading its "locked" line ensures
        // the lock is held before timing starts.
        val holder = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LockHolder::class.java.name, lockFile.path).start()
        assertEquals("locked", holder.inputStream.bufferedReader().readLine())
        val start = System.currentTimeMillis()
        var waited = 0L
        RandomAccessFile(lockFile, "rw").lockUse { waited = System.currentTimeMillis() - start }
        // The holder keeps the lock for 1500 ms, so a wait of at least 1000 ms leaves 500 ms of
        // slack for output and start-up delays.
        assertTrue(waited >= 1000, "ran after $waited ms")
    }
}

/**
 * The child process takes the lock, reports it on stdout and holds it until its JVM exits after
 * 1.5 s.
 */
object LockHolder {
    @JvmStatic
    fun main(args: Array<String>) {
        RandomAccessFile(args[0], "rw").channel.lock()
        println("locked")
        Thread.sleep(1500)
    }
}
