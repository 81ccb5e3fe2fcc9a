/*
 * Prepares values for JSON output with one shared Jackson ObjectMapper; format picks the pretty
 * printer over the compact writer.
 */
package cn.dortarex.autodoc.core

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper

private val objectMapper = ObjectMapper()

private fun writer(format: Boolean) = if (format) objectMapper.writerWithDefaultPrettyPrinter() else objectMapper.writer()

/**
 * 字符串中的 JSON 对象或数组按 Jackson 重新输出，其他值原样返回
 */
fun convert(value: Any, format: Boolean): Any {
    if (value is String) {
        try {
            val node = objectMapper.readTree(value)
            // A string that parses to a scalar, such as "3", is not a container, so the original
            // string is returned.
            if (node != null && node.isContainerNode) return writer(format).writeValueAsString(node)
        } catch (e: JsonProcessingException) {
        }
    }
    return value
}

/**
 * 字符串原样返回，其他值输出为 JSON
 */
fun toJsonString(value: Any, format: Boolean): String = value as? String ?: writer(format).writeValueAsString(value)
