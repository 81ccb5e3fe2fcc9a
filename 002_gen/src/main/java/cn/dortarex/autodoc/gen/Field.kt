/*
 * Builds a JSON list of field descriptors for one table by merging entries derived from its
 * columns with entries already in the destination file and in a shared field.json under basePath.
 * doCall returns early when the file exists unless replaceAll or cover is set. Otherwise it reads
 * the shared entries, then works inside lockUse: it reads the existing entries, adds each column
 * that nothing matches, and rewrites the file.
 */
package cn.dortarex.autodoc.gen

import cn.dortarex.generator.dsl.Generator
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import java.io.File
import java.io.RandomAccessFile

/**
 * 字段文档生成器，操作 field/${tableName} 文件
 *
 * 读取已有字段数据，如果存在注释优先显示注释
 *
 */
class Field : Generator() {

    var fileName = ""

    /**
     * With fileName blank and tableName "user", the path is "field/user.json".
     */
    override val name: String get() = if (this.fileName.isBlank()) "field/$tableName.json" else "field/$fileName"

    private var objectMapper = ObjectMapper()

    override fun doCall() {
        val fileExists = destFile.exists()

        if (fileExists && !extension.replaceAll && !cover) return

        destFile.parentFile.mkdirs()

        val mapType = TypeFactory.defaultInstance()
                .constructMapType(MutableMap::class.java, String::class.java, Any::class.java)
        val listType = TypeFactory.defaultInstance()
                .constructCollectionType(MutableList::class.java, mapType)

        val commonFieldFile = File(basePath, "field.json")
        val commonFields: List<Map<String, Any?>> = if (commonFieldFile.exists()) objectMapper.readValue(commonFieldFile, listType) else emptyList()

        RandomAccessFile(destFile, "rw").lockUse {

            var fields: MutableList<MutableMap<String, Any?>> = mutableListOf()
            if (fileExists) {
                try {
                    // If the content cannot be parsed, the list stays empty and is rebuilt from
                    // the columns alone.
                    fields = objectMapper.readValue(it, listType)
                } catch (e: Exception) {
                }
            }

            columns.forEach {
                // For example, a short name String with length 32 and scale 0 gives "String(32)",
                // and BigDecimal with length 10 and scale 2 gives "BigDecimal(10,2)".
                var type = if (it.length > 0) "${getJavaType(it).shortNameWithoutTypeArguments}(${it.length}${if (it.scale <= 0) "" else ",${it.scale}"})" else getJavaType(it).shortNameWithoutTypeArguments
                // Date columns are recorded as "Long" with no length part.
                if (getJavaType(it).shortNameWithoutTypeArguments == "Date") type = "Long"

                val field: MutableMap<String, Any?> = mutableMapOf(
                        "desc" to if (it.comment.isEmpty()) "" else it.comment,
                        "name" to getJavaName(it),
                        "nullable" to it.nullable,
                        "type" to type,
                        "defaultVal" to it.defaultVal
                )

                // Stored entries with this name and no description are removed, so the fresh entry
                // takes their place.
                fields.removeIf { exist -> (exist["desc"] == null || exist["desc"].toString().isBlank()) && field["name"] == exist["name"] }

                val noDesc = (field["desc"] == null || field["desc"].toString().isBlank())
                // The type is compared only up to "(", so a length change alone still matches; the
                // description counts only when the column has one.
                val existField = commonFields.plus(fields).firstOrNull { exist ->
                    (noDesc || field["desc"] == exist["desc"])
                            && field["name"] == exist["name"]
                            && field["nullable"] == exist["nullable"]
                            && field["type"]?.toString()?.substringBefore("(") == exist["type"]?.toString()?.substringBefore("(")
                            && field["defaultVal"] == exist["defaultVal"]
                }
                if (existField == null) {
                    // An uncommented column whose name already exists in the shared file is
                    // skipped.
                    if (noDesc && commonFields.any { exist -> field["name"] == exist["name"] }) return@forEach
                    if (commonFields.plus(fields).any { exist -> field["name"] == exist["name"] }) field["id"] = className + "_" + field["name"]
                    if (field["id"] != null && commonFields.plus(fields).any { exist -> field["id"] == exist["id"] }) return@forEach
                    fields.add(field)
                }
            }

            val msg = if (fileExists) "覆盖" else "生成"
            //写入
            it.seek(0)
            // Writes from offset 0, then cuts the file to what was written.
            objectMapper.writeValue(it, fields)
            it.setLength(it.filePointer)
            println("$msg：$destFile")
        }


    }

}
