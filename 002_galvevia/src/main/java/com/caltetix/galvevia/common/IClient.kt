/*
 * Bundles a Ktor HttpClient with its server URL; Default simply stores both.
 */
package com.caltetix.galvevia.common

import io.ktor.client.HttpClient

interface IClient {
    val client: HttpClient
    val serverUrl: String

    data class Default(override val client: HttpClient, override val serverUrl: String): IClient
}
