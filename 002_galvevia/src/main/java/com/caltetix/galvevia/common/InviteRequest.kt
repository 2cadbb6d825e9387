/*
 * Serializable invite request whose only field is the asAdmin flag.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
data class InviteRequest(val asAdmin: Boolean)
