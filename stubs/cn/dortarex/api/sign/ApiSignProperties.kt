/*
 * Stand-in for the settings of the maker's request-signing library (cn.dortarex.api.sign), which is
 * not served: only the settings the test page shows.
 */
package cn.dortarex.api.sign

class ApiSignProperties {

    var clientSecret: String = ""

    var allowableClientTimeDifference: Long = 0

    var isVerifyUserAgent: Boolean = false

    var parameterName: String = ""
}
