package cn.dortarex.autodoc.test.page

import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.web.ServerProperties
import org.springframework.context.ApplicationListener
import org.springframework.context.event.ContextRefreshedEvent

/**
 * 启动后输出测试页面地址
 */
class ContextRefreshedEventListener(private val serverProperties: ServerProperties, private val testPageProperties: TestPageProperties) : ApplicationListener<ContextRefreshedEvent> {

    private val log = LoggerFactory.getLogger(ContextRefreshedEventListener::class.java)

    override fun onApplicationEvent(event: ContextRefreshedEvent) {
        // An unset port is logged as 8080 and an unset context path as the root. Any configured
        // value is logged as it is.
        val port = serverProperties.port ?: 8080
        val contextPath = serverProperties.servlet.contextPath ?: ""
        // One line per configured path. With no paths, nothing is logged.
        testPageProperties.paths.forEach {
            log.info("测试页面：http://localhost:$port$contextPath/$it/index.html")
        }
    }
}
