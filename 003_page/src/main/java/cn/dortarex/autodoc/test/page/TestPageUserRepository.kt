/*
 * Finds a test-page user by name. Null means no such user.
 */
package cn.dortarex.autodoc.test.page

interface TestPageUserRepository {

    fun findByUsername(username: String): TestPageUser?
}
