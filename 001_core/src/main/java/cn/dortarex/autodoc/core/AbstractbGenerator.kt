/*
 * Builds Field descriptions for request parameters by matching each parameter name against a set
 * of known fields. resolveParamFields sorts the map's keys and passes each one to
 * resolveParamField. That method looks up a field by its prefixed name and then by its bare name,
 * or creates a new Field. It then sets nullability and value, and fills the default. findField
 * retries without a trailing Name, Url or Path. addField merges a shared field set into a mutable
 * one.
 */
package cn.dortarex.autodoc.core

import cn.dortarex.autodoc.core.model.Field

abstract class AbstractbGenerator {

    internal fun resolveParamFields(requiredParameters: Set<String>,
                                    param: Map<String, Any>,
                                    fields: Set<Field>,
                                    operationPath: String,
                                    prefix: String = ""): List<Field> {
        if (param.isEmpty()) {
            return emptyList()
        }
        // Sorting the keys keeps the output order stable whatever the map's iteration order.
        return param.keys.asSequence().sorted()
                .map { resolveParamField(it, param[it], requiredParameters, fields, operationPath, prefix) }.toList()
    }

    fun resolveParamField(name: String,
                          value: Any?,
                          requiredParameters: Set<String>,
                          fields: Set<Field>,
                          operationPath: String,
                          prefix: String = ""): Field {
        var field = findField(fields, prefix + name)
        if (field == null || field.description.isBlank()) {//带前缀查找不到描述时，再按不带前缀的名称查找
            if (prefix.isNotBlank()) {
                field = findField(fields, name)
            }
        }
        // A match is renamed to the bare name, so prefix "user." and name "id" give a field named
        // "id".
        field
                ?.apply { this.name = name }
        if (field == null) {
            field = Field()
            field.name = name
        }
        if (field.description.isBlank()) {
            System.err.println("[${operationPath}]未找到字段[$name]的描述")
        }
        // Requiredness is checked with the prefixed name, so "user.id", not "id", must be in
        // requiredParameters.
        field.nullable = !requiredParameters.contains(prefix + name)
        convertValue(value, field)
        fillFieldDefault(field)
        return field
    }

    private fun findField(fields: Set<Field>, name: String): Field? {
        //首先通过全名称查找
        var field = fields.find { it.name.equals(name, true) }
                ?.copy()
        // Only one suffix is removed, tested in the order Name, Url, Path; "avatarUrl" retries as
        // "avatar", and that result replaces the first match.
        if (field == null || field.description.isBlank()) {
            //如果找不到，则去掉 Name/Url等后缀再查找
            val newName = when {
                name.endsWith("Name") -> {
                    name.substringBeforeLast("Name")
                }
                name.endsWith("Url") -> {
                    name.substringBeforeLast("Url")
                }
                name.endsWith("Path") -> {
                    name.substringBeforeLast("Path")
                }
                else -> name
            }
            if (newName != name) {
                field = fields.find { it.name.equals(newName, true) }
                        ?.copy()
            }
        }
        return field
    }

    internal open fun fillFieldDefault(field: Field) {
        // Subclasses may override this; here a null default becomes an empty string.
        if (field.defaultVal == null) {
            field.defaultVal = ""
        }
    }

    private fun convertValue(value: Any?, field: Field) {
        var tempVal = value
        // A null or empty-string value falls back to the field's existing value, or to its default
        // when that value is blank.
        if (tempVal == null || "" == tempVal) {
            tempVal = if (field.value.isBlank()) field.defaultVal else field.value
        }
        field.value = tempVal?.let { tempVal -> convert(tempVal, false) }
                ?.let { toJsonString(it, false) } ?: ""
    }

    /**
     * 如果字段名最后的posStr相同，则视为相同字段
     */
    protected fun addField(fields: MutableSet<Field>,
                           comFields: Set<Field>) {
        // Only fields with a blank description are dropped, when they equal a comFields entry or
        // share its last dot segment, as "a.b.id" and "id" do.
        fields.removeIf {
            if (it.description.isBlank()) {//描述为空时尝试去掉
                return@removeIf it in comFields || comFields.any { field ->
                    field.name.substringAfterLast('.') == it.name.substringAfterLast('.')
                }
            }
            return@removeIf false
        }
        fields.addAll(comFields)

    }
}
