package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

/**
 * The answer to the handshake on "/": clients compare [version] with the protocol version they
 * speak.
 */
@Serializable
data class HandshakeResponse(
    val version: String = ProtocolVersion.VERSION,
    val serverVersion: String? = null,
)
