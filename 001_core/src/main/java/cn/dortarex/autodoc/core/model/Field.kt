package cn.dortarex.autodoc.core.model

/**
 * 字段
 */
data class Field(var name: String = "",
                 var description: String = "",
                 var value: String = "",
                 var defaultVal: String? = null,
                 var nullable: Boolean = true)
