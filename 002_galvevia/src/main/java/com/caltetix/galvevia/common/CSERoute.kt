/*
 * Defines typed WebSocket routes that open a socket to the client's server and stream outgoing
 * events of one type. call derives a ws URL from the client's server URL plus the route's built
 * path, then hands the body a send function. Connection and close failures are turned into an
 * Either error rather than thrown. CSERoute1 adds one path parameter, and the companion builders
 * capture the event type through reified generics.
 */
package com.caltetix.galvevia.common

import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.Parameters
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import io.ktor.websocket.CloseReason
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import java.util.concurrent.CancellationException

@OptIn(ExperimentalUuidApi::class)
sealed class CSERoute<TParams, TEvent>(val path: String, val elevation: Elevation, private val _eventType: TypeInfo) {
    open val pattern: String = path

    protected open fun buildUrl(params: TParams): String = path
    abstract fun extractParams(reqParams: Parameters): TParams?

    suspend fun call(client: IClient, params: TParams, body: suspend (suspend (TEvent) -> Unit).() -> Unit): Either<ErrorResponse, Unit> {
        val server = if (client.serverUrl.startsWith("http")) client.serverUrl.replace("http", "ws") else "ws://${client.serverUrl}"

        var wsError: ErrorResponse? = null

        try {
            client.client.webSocket("$server${buildUrl(params)}") {
                try {
                    // The TypeInfo captured at construction is passed explicitly, because TEvent
                    // is erased at this point.
                    body { sendSerialized(it, _eventType) }
                } catch (e: CancellationException) {
                    // Remember an abnormal close reason so it can be reported instead of the cancellation
                    val reason = closeReason.await()
                    if (reason != null && reason.code != CloseReason.Codes.NORMAL.code) {
                        wsError = ErrorResponse(reason.message)
                    }

                    // Rethrowing lets the outer handler return the error while the close reason
                    // stays stored in wsError.
                    throw e
                }
            }
        } catch (e: CancellationException) {
            // A recorded abnormal close reason takes priority over the cancellation's own message.
            return error(wsError ?: ErrorResponse(e.message ?: "Unknown websocket error"))
        } catch (e: WebSocketException) {
            return error(ErrorResponse("Could not set up websocket stream: ${e.message}"))
        } catch (e: Exception) {
            return error(ErrorResponse("WebSocket connection failed: ${e.message}"))
        }

        return value(Unit)
    }

    class CSERoute1<T1, TEvent>(path: String, elevation: Elevation, eventType: TypeInfo, val urlEncode: (T1) -> String, val urlDecode: (String?) -> T1?) : CSERoute<T1, TEvent>(path, elevation, eventType) {
        /**
         * The "{param}" placeholder must keep the same name that extractParams reads.
         */
        override val pattern: String = "$path/{param}"

        override fun buildUrl(params: T1): String {
            return "$path/${urlEncode(params)}"
        }

        override fun extractParams(reqParams: Parameters): T1? {
            return urlDecode(reqParams["param"])
        }
    }

    companion object {
        inline fun <T1, reified TEvent> single(path: String, elevation: Elevation, noinline urlEncode: (T1) -> String = {it.toString()}, noinline urlDecode: (String?) -> T1?): CSERoute1<T1, TEvent> {
            return CSERoute1(path, elevation, typeInfo<TEvent>(), urlEncode, urlDecode)
        }

        inline fun <reified TEvent> uuid(path: String, elevation: Elevation): CSERoute1<Uuid, TEvent> {
            // A missing parameter or an unparseable UUID decodes to null, and the route encodes
            // through the default toString.
            return single(path, elevation, urlDecode = {if (it != null) Uuid.parseOrNull(it) else null})
        }
    }
}
