/*
 * Lets a request through when its session holds a signed-in test user. Otherwise it tries
 * remember-me auto-login and stores any user it gets in the session. Failing both, JSON clients
 * get 401 with the body "redirect:login" and everyone else is redirected to the login anchor of
 * index.html.
 */
package cn.dortarex.autodoc.test.page

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.core.Ordered
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.web.filter.OncePerRequestFilter

class TestPageFilter(private val rememberMeService: RememberMeService) : OncePerRequestFilter(), Ordered {

    private var order: Int = DEFAULT_ORDER

    companion object {

        const val DEFAULT_ORDER = -9800
        /**
         * Written by the controller's login and by auto-login below. Both must use this same key.
         */
        var DEFAULT_TEST_SIGNIN_USER_KEY = "DEFAULT_TEST_SIGNIN_USER_KEY"

    }

    override fun getOrder(): Int {
        return order
    }

    fun setOrder(order: Int) {
        this.order = order
    }

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        // Reading request.session creates a session if the request has none.
        var signinApiTestUser = request
                .session
                .getAttribute(DEFAULT_TEST_SIGNIN_USER_KEY) as TestPageUser?
        if (signinApiTestUser == null) {
            signinApiTestUser = rememberMeService.autoLogin(request, response)
            if (signinApiTestUser != null) {
                request.session
                        .setAttribute(DEFAULT_TEST_SIGNIN_USER_KEY, signinApiTestUser)
                filterChain.doFilter(request, response)
                return
            }
            // Only the first Accept type is checked. A missing Accept header parses to an empty
            // list and takes the redirect branch.
            val acceptMediaTypes = MediaType.parseMediaTypes(request.getHeader(HttpHeaders.ACCEPT))
            if (acceptMediaTypes.size > 0 && acceptMediaTypes[0].includes(MediaType.APPLICATION_JSON)) {
                response.status = HttpStatus.UNAUTHORIZED.value()
                val writer = response.writer
                writer.print("redirect:login")
                writer.flush()
                writer.close()
            } else {
                // For "/api/html/x.html" the regex keeps "/api/", giving "/api/index.html#login".
                response.sendRedirect(request.requestURI.replace("(.*/)(html|md)/.*".toRegex(), "$1") + "index.html#login")
            }
        } else {
            filterChain.doFilter(request, response)
        }
    }
}
