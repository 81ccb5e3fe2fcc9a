/*
 * Spring Boot application started by main; the test page tests also use it as their context.
 */
package example

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * 示例：引入测试页面的 Spring Boot 应用，配置见 application.properties
 */
@SpringBootApplication
class TestPageApplication

fun main(args: Array<String>) {
    runApplication<TestPageApplication>(*args)
}
