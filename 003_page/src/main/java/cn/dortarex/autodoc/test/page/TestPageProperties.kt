/*
 * Binds the autodoc.test-page settings; without a configured rememberMeKey, each instance draws a
 * random UUID.
 */
package cn.dortarex.autodoc.test.page

import java.util.UUID
import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "autodoc.test-page")
class TestPageProperties {

    /**
     * 测试页面路径
     */
    var paths: Array<String> = emptyArray()

    var username: String = ""

    var password: String = ""

    /**
     * 记住我 cookie 的签名密钥
     */
    var rememberMeKey: String = UUID.randomUUID().toString()
}
