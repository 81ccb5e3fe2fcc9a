package cn.dortarex.autodoc.test.page

/**
 * The login endpoint compares password directly with the submitted value.
 */
interface TestPageUser {

    /**
     *
     * @return 用户名
     */
    val username: String

    /**
     *
     * @return 保持登录的密码
     */
    val password: String
}
