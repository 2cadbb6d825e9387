/*
 * Holds one shared constant: the name of a JWT claim.
 */
package com.caltetix.galvevia.common

object Auth {
    const val JWT_CLAIM = "pb-user-id"
}
