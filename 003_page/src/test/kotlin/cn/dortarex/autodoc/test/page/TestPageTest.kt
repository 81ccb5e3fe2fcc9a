/*
 * Spring Boot MockMvc tests of the test page. They cover the startup log line, redirects to the
 * page and the docs JSON, login errors, 401 or a login redirect for requests without a session,
 * and remember-me cookies, both valid and tampered. They also check ETag headers on properties and
 * pinyin. AppBeansTest starts a second context where the app's own user repository and sign
 * settings replace the configured ones.
 */
package cn.dortarex.autodoc.test.page

import cn.dortarex.api.sign.ApiSignProperties
import cn.dortarex.lang.util.Sha1DigestUtil
import example.TestPageApplication
import java.util.Base64
import javax.servlet.http.Cookie
import org.hamcrest.Matchers.containsString
import org.hamcrest.Matchers.matchesPattern
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.http.MediaType
import org.springframework.mock.web.MockHttpSession
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.header
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import org.springframework.util.DigestUtils

/**
 * Sends the password as MD5 hex of the username followed by the password, the same form AppBeans
 * stores for tom.
 */
private fun MockMvc.login(username: String, password: String, remeberMe: Boolean = false, session: MockHttpSession = MockHttpSession()) =
        perform(post("/_t/login").param("username", username).param("password", DigestUtils.md5DigestAsHex((username + password).toByteArray()))
                .param("remeberMe", "$remeberMe").session(session))

@SpringBootTest(classes = [TestPageApplication::class])
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension::class)
class TestPageTest(@Autowired val mockMvc: MockMvc, @Autowired val context: ApplicationContext) {

    // Returns a session logged in as admin/123456; the login must answer 204.
    private fun session() = MockHttpSession().also { mockMvc.login("admin", "123456", session = it).andExpect(status().isNoContent) }

    @Test
    fun `logs the test page address on start`(output: CapturedOutput) {
        context.getBean(ContextRefreshedEventListener::class.java).onApplicationEvent(ContextRefreshedEvent(context))
        // The event is fired by hand so the captured output holds the line; this expects port
        // 8080, no context path and path api.
        assertTrue(output.out.contains("测试页面：http://localhost:8080/api/index.html"), output.out)
    }

    @Test
    fun `path redirects to the page, which shows the signed-in user the docs`() {
        mockMvc.perform(get("/api")).andExpect(redirectedUrl("/api/index.html"))
        mockMvc.perform(get("/api/")).andExpect(redirectedUrl("/api/index.html"))
        // Without a session the page still loads and links to the login endpoint.
        mockMvc.perform(get("/api/index.html")).andExpect(content().string(containsString("../_t/login")))
        val session = session()
        mockMvc.perform(get("/api/api.json").session(session)).andExpect(content().string(containsString("\"path\":\"/user\"")))
        // Once logged in, the docs are also served under /doc/api.
        mockMvc.perform(get("/doc/api/api.json").session(session)).andExpect(status().isOk)
    }

    @Test
    fun `login refuses a wrong password and an empty username`() {
        mockMvc.login("admin", "wrong").andExpect(status().isUnprocessableEntity).andExpect(jsonPath("$.message").value("用户名或密码不正确"))
        // A blank username throws out of MockMvc instead of producing a response, so the message
        // is on the cause.
        val e = assertThrows<Exception> { mockMvc.login("", "123456") }
        assertEquals("请输入用户名", e.cause?.message)
    }

    @Test
    fun `unsigned requests get 401 for JSON and the login page otherwise`() {
        // With a JSON Accept header the 401 body is the text redirect:login, while a page request
        // is redirected to the index with #login.
        mockMvc.perform(get("/_t/properties").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isUnauthorized).andExpect(content().string("redirect:login"))
        mockMvc.perform(get("/api/html/user.html")).andExpect(redirectedUrl("/api/index.html#login"))
    }

    @Test
    fun `a remember-me cookie alone lets in, a forged or expired one is cancelled`() {
        val cookie = mockMvc.login("admin", "123456", true).andReturn().response.getCookie(RememberMeService.COOKIE_NAME)!!
        mockMvc.perform(get("/_t/properties").cookie(cookie)).andExpect(status().isOk)
        // The decoded value is expiry:signature:admin, and the first two parts are taken.
        val (expiry, signature) = String(Base64.getUrlDecoder().decode(cookie.value)).split(":")
        val password = DigestUtils.md5DigestAsHex("admin123456".toByteArray())
        val key = context.getBean(TestPageProperties::class.java).rememberMeKey
        val past = System.currentTimeMillis() - 1000
        // Both cookies must be refused with a max-age 0 cookie: an expiry shifted by 1 ms no
        // longer matches the signature, and a correctly signed cookie expired a second ago.
        listOf("${expiry.toLong() + 1}:$signature:admin", "$past:${Sha1DigestUtil.shaHex("admin:$past:$password:$key".toByteArray())}:admin").forEach {
            mockMvc.perform(get("/_t/properties").accept(MediaType.APPLICATION_JSON)
                    .cookie(Cookie(cookie.name, Base64.getUrlEncoder().encodeToString(it.toByteArray()))))
                    .andExpect(status().isUnauthorized).andExpect(cookie().maxAge(cookie.name, 0))
        }
    }

    @Test
    fun `properties and pinyin answer with an ETag`() {
        val session = session()
        mockMvc.perform(get("/_t/properties").session(session)).andExpect(jsonPath("$.paths[0]").value("api"))
                .andExpect(jsonPath("$.clientSecret").doesNotExist()).andExpect(header().string("ETag", matchesPattern("\"[0-9a-f]{40}\"")))
        mockMvc.perform(post("/_t/pinyin").param("word", "张三", "李四").session(session))
                .andExpect(jsonPath("$.张三").value("zs")).andExpect(jsonPath("$.李四").value("ls")).andExpect(header().exists("ETag"))
        // An empty word throws out of MockMvc, and its cause carries the validation message.
        val e = assertThrows<Exception> { mockMvc.perform(post("/_t/pinyin").param("word", "").session(session)) }
        assertEquals("word不能为空", e.cause?.message)
    }
}

/**
 * This context adds AppBeans and sets dev=true, which the test expects to switch the login filter
 * off.
 */
@SpringBootTest(classes = [TestPageApplication::class, AppBeans::class], properties = ["autodoc.test-page.dev=true"])
@AutoConfigureMockMvc
class AppBeansTest(@Autowired val mockMvc: MockMvc) {

    @Test
    fun `the app's own users and sign settings are used, and dev turns the filter off`() {
        // Answers without a session and shows clientSecret from the app's ApiSignProperties bean.
        mockMvc.perform(get("/_t/properties")).andExpect(jsonPath("$.clientSecret").value("secret"))
        // admin is refused because the app's repository replaces the configured user.
        mockMvc.login("admin", "123456").andExpect(status().isUnprocessableEntity)
        mockMvc.login("tom", "pw").andExpect(status().isNoContent)
    }
}

@TestConfiguration
class AppBeans {

    @Bean
    fun apiSignProperties() = ApiSignProperties().apply { clientSecret = "secret" }

    @Bean
    fun testPageUserRepository() = object : TestPageUserRepository {
        // Only tom exists, with the password stored as MD5 hex of username plus password, matching
        // what login sends.
        override fun findByUsername(username: String) = if (username != "tom") null else object : TestPageUser {
            override val username = "tom"
            override val password = DigestUtils.md5DigestAsHex("tompw".toByteArray())
        }
    }
}
