/*
 * Issues and checks a remember-me cookie holding expiry:signature:username, Base64url-encoded. The
 * signature is SHA-1 over username, expiry, stored password and key, so changing the password or
 * the key invalidates old cookies. On any failure autoLogin clears the cookie.
 */
package cn.dortarex.autodoc.test.page

import cn.dortarex.lang.util.Sha1DigestUtil
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.servlet.http.Cookie
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * 记住我：cookie 中保存用户名、过期时间及签名
 */
class RememberMeService(private val key: String, private val testPageUserRepository: TestPageUserRepository) {

    companion object {
        const val COOKIE_NAME = "_t_remember_me"
        /**
         * 14 days is 1209600 seconds: the cookie max age, and times 1000 the expiry in
         * milliseconds.
         */
        val MAX_AGE = TimeUnit.DAYS.toSeconds(14).toInt()
    }

    fun onLoginSuccess(request: HttpServletRequest, response: HttpServletResponse, username: String, password: String) {
        val expiry = System.currentTimeMillis() + MAX_AGE * 1000L
        val value = "$expiry:${sign(username, expiry, password)}:$username"
        setCookie(request, response, Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray()), MAX_AGE)
    }

    fun autoLogin(request: HttpServletRequest, response: HttpServletResponse): TestPageUser? {
        val cookie = request.cookies?.find { it.name == COOKIE_NAME } ?: return null
        val parts = try {
            // With limit 3, colons in the username stay in the third part; bad Base64 gives an
            // empty list, which ends in clearing the cookie.
            String(Base64.getUrlDecoder().decode(cookie.value)).split(":", limit = 3)
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
        val expiry = parts.firstOrNull()?.toLongOrNull()
        if (parts.size == 3 && expiry != null && expiry > System.currentTimeMillis()) {
            val user = testPageUserRepository.findByUsername(parts[2])
            if (user != null && sign(parts[2], expiry, user.password) == parts[1]) return user
        }
        // Reached on missing parts, a bad or past expiry, an unknown user or a wrong signature;
        // max age 0 deletes the cookie.
        setCookie(request, response, "", 0)
        return null
    }

    private fun sign(username: String, expiry: Long, password: String) =
            Sha1DigestUtil.shaHex("$username:$expiry:$password:$key".toByteArray())

    private fun setCookie(request: HttpServletRequest, response: HttpServletResponse, value: String, maxAge: Int) {
        val cookie = Cookie(COOKIE_NAME, value)
        cookie.maxAge = maxAge
        // The clearing cookie uses the same path, or / at the root, so it replaces the issued one.
        cookie.path = request.contextPath.ifEmpty { "/" }
        cookie.isHttpOnly = true
        response.addCookie(cookie)
    }
}
