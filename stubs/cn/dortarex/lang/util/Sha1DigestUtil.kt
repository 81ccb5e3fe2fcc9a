/*
 * Stand-in for the SHA-1 helper of the maker's language library (cn.dortarex.lang), which is not
 * served: only shaHex.
 */
package cn.dortarex.lang.util

import java.security.MessageDigest

object Sha1DigestUtil {

    fun shaHex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
}
