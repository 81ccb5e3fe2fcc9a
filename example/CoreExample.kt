/*
 * Runs AbstractbGenerator on name=value arguments: it resolves them against three described fields
 * with userName required, then merges a required common id field.
 */
package example

import cn.dortarex.autodoc.core.AbstractbGenerator
import cn.dortarex.autodoc.core.model.Field

/**
 * 示例：按已描述的字段解析 name=value 形式的请求参数，并合并公共字段
 */
class CoreExample : AbstractbGenerator() {

    private val fields = setOf(Field("userName", "用户名"), Field("avatar", "头像"), Field("age", "年龄", defaultVal = "18"))

    fun run(args: Array<String>): Set<Field> {
        // Splits at the first '='; a repeated name keeps its last value.
        val param = args.associate { it.substringBefore('=') to it.substringAfter('=') }
        val result = resolveParamFields(setOf("userName"), param, fields, "/user").toMutableSet()
        addField(result, setOf(Field("id", "主键", nullable = false)))
        return result
    }
}

fun main(args: Array<String>) {
    CoreExample().run(args).forEach { println("${it.name}\t${it.description}\tnullable=${it.nullable}\tvalue=${it.value}\tdefaultVal=${it.defaultVal}") }
}
