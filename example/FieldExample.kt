/*
 * Opens a JDBC connection from args[0], sends the Field generator's output to args[2] and runs it
 * on table args[1]; without a fourth argument replaceAll is false.
 */
package example

import cn.dortarex.autodoc.gen.Field
import java.io.File
import java.sql.DriverManager

/**
 * 示例：代码生成工具的部分，读取表的列并运行 Field 生成器
 * 参数：jdbcUrl table outputFolder [replaceAll]
 */
fun main(args: Array<String>) {
    DriverManager.getConnection(args[0]).use { connection ->
        val field = Field()
        field.extension.basePath = File(args[2])
        field.extension.replaceAll = args.getOrNull(3).toBoolean()
        field.call(connection, args[1])
    }
}
