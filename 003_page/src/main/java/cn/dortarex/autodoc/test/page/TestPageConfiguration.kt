/*
 * Configures the test and documentation pages of a Spring web application. The top-level beans
 * supply a refresh listener, a fallback user lookup built from TestPageProperties, and the
 * remember-me service. The nested MVC configuration serves each configured path's static pages,
 * redirects the bare path to its index.html, and guards the JSON, markdown, HTML and field URLs
 * with TestPageFilter. The controller under /_t signs users in by storing them in the session
 * under the key the filter reads, so a login passes every later filtered request. It also serves
 * shared page properties and pinyin initials.
 */
package cn.dortarex.autodoc.test.page

import cn.dortarex.api.sign.ApiSignProperties
import cn.dortarex.lang.util.Sha1DigestUtil
import com.github.stuxuhai.jpinyin.PinyinHelper
import java.util.Collections
import javax.annotation.PostConstruct
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.boot.autoconfigure.web.ServerProperties
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.util.Assert
import org.springframework.util.DigestUtils
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(TestPageProperties::class, ServerProperties::class)
class TestPageConfiguration {


    @Bean
    fun contextRefreshedEventListener(serverProperties: ServerProperties, testPageProperties: TestPageProperties) = ContextRefreshedEventListener(serverProperties, testPageProperties)


    /**
     * Used only when the application declares no TestPageUserRepository of its own. It ignores the
     * requested name and answers every lookup with the single user from the properties, so it
     * never returns null.
     */
    @ConditionalOnMissingBean(TestPageUserRepository::class)
    @ConditionalOnWebApplication
    @Bean
    fun testUserRepository(properties: TestPageProperties) = object : TestPageUserRepository {
        override fun findByUsername(username: String): TestPageUser {
            return object : TestPageUser {
                override val username: String
                    get() = properties.username
                /**
                 * The password is the MD5 hex of username followed by password. For username
                 * "admin" and password "123" it is the digest of "admin123", and login compares
                 * the submitted value against this digest.
                 */
                override val password: String
                    get() = DigestUtils.md5DigestAsHex((properties.username + properties.password).toByteArray())
            }
        }
    }


    @Bean
    fun rememberMeService(testUserRepository: TestPageUserRepository, properties: TestPageProperties) = RememberMeService(properties.rememberMeKey, testUserRepository)


    @Configuration
    @ConditionalOnWebApplication
    @ConditionalOnMissingBean(TestPageWebMvcConfiguration::class)
    class TestPageWebMvcConfiguration @Autowired constructor(val properties: TestPageProperties) : WebMvcConfigurer {
        // Both arrays are lateinit and filled by init(). Reading either one earlier throws
        // UninitializedPropertyAccessException.
        private lateinit var testPath: Array<String>
        private lateinit var apiPath: Array<String>

        override fun addResourceHandlers(registry: ResourceHandlerRegistry) {
            for (item in this.testPath)
                registry.addResourceHandler("/$item/**").addResourceLocations("classpath:/META-INF/_t/", "classpath:/doc/$item/").setCachePeriod(600)
            registry.addResourceHandler("/doc/**").addResourceLocations("classpath:/doc/").setCachePeriod(600)
        }

        override fun addViewControllers(registry: ViewControllerRegistry) {

            // For path "api", both "/api" and "/api/" redirect to "/api/index.html".
            this.testPath.map { "/$it" }.apply {

                forEach {
                    registry.addRedirectViewController(it, "$it/index.html")
                    registry.addRedirectViewController("$it/", "$it/index.html")
                }
            }


        }

        // Fills the arrays that the resource, redirect and filter setup read.
        @PostConstruct
        fun init() {
            testPath = this.properties.paths
            //地址
            val apiPath: MutableList<String> = ArrayList()
            // /_t/login is not in this list, so a client with no session can still reach the login
            // endpoint.
            apiPath.add("/_t/properties")
            apiPath.add("/_t/pinyin")
            apiPath.add("/doc/*")
            this.testPath.forEach {
                apiPath.add("/$it/api.json")
                apiPath.add("/$it/tree.json")
                apiPath.add("/$it/md/*")
                apiPath.add("/$it/html/*")
                apiPath.add("/$it/field/*")
            }
            this.apiPath = apiPath.toTypedArray()
        }

        @Bean
        @ConditionalOnProperty(prefix = "autodoc.test-page", name = ["dev"], havingValue = "false", matchIfMissing = true)
        fun testFilter(rememberMeService: RememberMeService) = FilterRegistrationBean(TestPageFilter(rememberMeService)).also {
            it.addUrlPatterns(*this.apiPath)
            it.order = TestPageFilter.DEFAULT_ORDER
        }
    }

    @ConditionalOnWebApplication
    @RestController
    @RequestMapping(name = "测试", value = ["/_t"])
    protected class TestPageController @Autowired constructor(private val rememberMeService: RememberMeService, private val testUserRepository: TestPageUserRepository, private val properties: TestPageProperties) {

        private val log = LoggerFactory.getLogger(TestPageController::class.java)
        /**
         * The same session key that TestPageFilter checks, so a login here lets later filtered
         * requests through.
         */
        private val defaultTestSigninUserKey: String = TestPageFilter.DEFAULT_TEST_SIGNIN_USER_KEY

        /**
         * Null when no ApiSignProperties bean exists. In that case properties() returns only the
         * paths.
         */
        @Autowired(required = false)
        private var signProperties: ApiSignProperties? = null

        @RequestMapping(name = "登录", method = [RequestMethod.POST], value = ["/login"])
        fun login(username: String, password: String, @RequestParam(defaultValue = "false") remeberMe: Boolean?, request: HttpServletRequest, response: HttpServletResponse): Any {
            Assert.hasText(username, "请输入用户名")
            Assert.hasText(password, "请输入密码")
            // The repository may return null. The null check then rejects the login with the same
            // 422 response as a wrong password.
            val testUser = testUserRepository.findByUsername(username)
            if (testUser != null && (password == testUser.password)) {
                request.session
                        .setAttribute(defaultTestSigninUserKey, testUser)
                // remeberMe defaults to false when the request omits it, so a remember-me token is
                // only issued on explicit request.
                if (remeberMe!!)
                    rememberMeService.onLoginSuccess(request, response, username, password)
                return ResponseEntity.noContent().build<Any>()
            }
            // 422 Unprocessable Entity with a JSON body holding a single "message" entry.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(Collections.singletonMap("message", "用户名或密码不正确"))
        }

        @RequestMapping(name = "公共属性", method = [RequestMethod.GET], value = ["/properties"])
        fun properties(): Any {
            val map = HashMap<String, Any>()

            val paths = this.properties.paths
            map.put("paths", paths)

            // The sign settings are added only when the optional bean is present.
            if (this.signProperties != null) {
                map.put("clientSecret", this.signProperties!!.clientSecret)
                map.put("allowableClientTimeDifference", this.signProperties!!.allowableClientTimeDifference)
                map.put("verifyUserAgent", this.signProperties!!.isVerifyUserAgent)
                map.put("parameterName", this.signProperties!!.parameterName)
            }

            // The ETag is the quoted SHA-1 hex of the map's string form, so it changes whenever a
            // path or sign setting changes.
            val etag = "\"" + Sha1DigestUtil.shaHex(map.toString().toByteArray()) + "\""

            return ResponseEntity
                    .ok()
                    .header("ETag", etag).body(map)
        }

        @RequestMapping(name = "拼音", method = [RequestMethod.POST], value = ["/pinyin"])
        fun pinyin(word: Array<String>): Any {
            // Rejects a null or empty array with IllegalArgumentException.
            Assert.notEmpty(word, "word不能为空")
            val shortPinyins = HashMap<String, String>()
            word.forEach {
                // If conversion fails for one word, the error is logged and that word is left out
                // of the result. The other words are still returned.
                try {
                    val pinyin = PinyinHelper.getShortPinyin(it)
                    shortPinyins[it] = pinyin
                } catch (e: Exception) {
                    log.error(e.message, e)
                }

            }
            // Computed the same way as in properties(), here from the word-to-initials map.
            val etag = "\"" + Sha1DigestUtil.shaHex(shortPinyins.toString().toByteArray()) + "\""

            return ResponseEntity
                    .ok()
                    .header("ETag", etag).body(shortPinyins)
        }
    }

}
