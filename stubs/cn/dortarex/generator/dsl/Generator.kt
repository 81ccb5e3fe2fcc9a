/*
 * Stand-in for the base class of the maker's code-generator tool (cn.dortarex.generator.dsl), which is
 * not served: only the members the Field generator calls, and the tool's part of reading one table's
 * columns over JDBC and running a generator on it.
 */
package cn.dortarex.generator.dsl

import java.io.File
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.Types

class Column(val name: String, val type: Int, val length: Int, val scale: Int,
             val comment: String, val nullable: Boolean, val defaultVal: String?)

class JavaType(val shortNameWithoutTypeArguments: String)

class GeneratorExtension(var basePath: File = File("."), var replaceAll: Boolean = false)

abstract class Generator {

    open val name: String = ""

    var cover = false

    val extension = GeneratorExtension()

    val basePath: File get() = extension.basePath

    val destFile: File get() = File(basePath, name)

    var tableName = ""

    var columns: List<Column> = emptyList()

    val className: String get() = camelCase(tableName).replaceFirstChar { it.uppercaseChar() }

    abstract fun doCall()

    fun getJavaName(column: Column) = camelCase(column.name)

    fun getJavaType(column: Column) = JavaType(when (column.type) {
        Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> "String"
        Types.INTEGER, Types.SMALLINT, Types.TINYINT -> "Integer"
        Types.BIGINT -> "Long"
        Types.DECIMAL, Types.NUMERIC -> "BigDecimal"
        Types.FLOAT, Types.DOUBLE, Types.REAL -> "Double"
        Types.BOOLEAN, Types.BIT -> "Boolean"
        Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> "Date"
        else -> "Object"
    })

    /**
     * 读取表的列，运行生成器
     */
    fun call(connection: Connection, table: String) {
        val metaData = connection.metaData
        val pattern = if (metaData.storesUpperCaseIdentifiers()) table.uppercase() else table
        val columns = mutableListOf<Column>()
        metaData.getColumns(null, null, pattern, null).use {
            while (it.next()) {
                columns.add(Column(it.getString("COLUMN_NAME"), it.getInt("DATA_TYPE"), it.getInt("COLUMN_SIZE"),
                        it.getInt("DECIMAL_DIGITS"), it.getString("REMARKS") ?: "",
                        it.getInt("NULLABLE") == DatabaseMetaData.columnNullable, it.getString("COLUMN_DEF")))
            }
        }
        this.tableName = table
        this.columns = columns
        doCall()
    }

    private fun camelCase(name: String) = name.lowercase().split('_').filter { it.isNotEmpty() }
            .mapIndexed { i, s -> if (i == 0) s else s.replaceFirstChar { it.uppercaseChar() } }.joinToString("")
}
