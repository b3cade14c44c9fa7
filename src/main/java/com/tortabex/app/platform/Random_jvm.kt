/*
 * Fills an n-byte array from a new SecureRandom instance.
 */
package com.tortabex.app.platform

import java.security.SecureRandom

fun secureRandomBytes(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }
