/*
 * Declares typed server-sent-event routes, each knowing its path, how to build a request URL from
 * parameters and how to read those parameters back from request Parameters. call opens an SSE
 * stream at the client's server URL, decodes each data event as JSON with a deserializer derived
 * from the event type, and hands every result to the handler in turn. Setup failures become the
 * returned error, while decode failures go to the handler and the stream keeps going. Companion
 * factories capture the event type through reified generics.
 */
package com.caltetix.galvevia.common

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.http.Parameters
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

sealed class SSERoute<TParams, TEvent>(val path: String, val elevation: Elevation, private val resType: TypeInfo) {
    open val pattern get() = path
    
    protected open fun buildUrl(params: TParams) = path
    /**
     * Built once per route from the captured event type; the !! throws at construction if the
     * TypeInfo has no kotlinType.
     */
    internal val deserializer: KSerializer<Any?> =
        Json.serializersModule.serializer(resType.kotlinType!!)

    abstract fun extractParams(reqParams: Parameters): TParams?

    suspend fun call(client: IClient, params: TParams, handler: suspend (Either<ErrorResponse, TEvent>) -> Unit): Either<ErrorResponse, Unit> {
        val fullUrl = "${client.serverUrl}${buildUrl(params)}"
        try {
            client.client.sse(fullUrl, showCommentEvents = true, showRetryEvents = true) {
                incoming.collect { event ->
                    val data = event.data ?: return@collect

                    println("SSE [$path] with data $data")
                    try {
                        @Suppress("UNCHECKED_CAST")
                        val res = Json.decodeFromString(deserializer, data) as TEvent
                        handler(value(res))
                    } catch (e: CancellationException) {
                        // Still tell the handler about the disconnect while the coroutine is being cancelled
                        withContext(NonCancellable) {
                            handler(error(ErrorResponse("The stream to $fullUrl was disconnected.")))
                        }
                        throw e
                    } catch (e: Exception) {
                        // A single bad event is reported to the handler but does not end the
                        // collect loop.
                        handler(error(ErrorResponse(e.message ?: "Unknown error while streaming $fullUrl")))
                    }
                }
            }

            // Success is returned only after the stream ends without an exception.
            return value(Unit)
        } catch (e: ResponseException) {
            // A non-success HTTP response has its body read as an ErrorResponse.
            val errorResponse: ErrorResponse = e.response.call.body()
            return error(errorResponse)
        } catch (e: SSEClientException) {
            return error(ErrorResponse(e.message ?: "Could not set up event stream for $fullUrl."))
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not swallowed by the generic Exception branch
            // below.
            throw e
        } catch (e: Exception) {
            return error(ErrorResponse(e.message ?: "SSE connection failed."))
        }
    }

    companion object {
        inline fun <reified TEvent> noArgs(path: String, elevation: Elevation)=
            SSERoute0<TEvent>(path, elevation, typeInfo<TEvent>())

        inline fun <T, reified TEvent> single(path: String, elevation: Elevation, noinline urlEncode: (T) -> String = { it.toString() }, noinline urlDecode: (String?) -> T) =
            SSERoute1<T, TEvent>(path, elevation, typeInfo<TEvent>(), urlEncode, urlDecode)

        inline fun <reified TEvent> uuid(path: String, elevation: Elevation) =
            single<Uuid, TEvent>(path, elevation, urlDecode = { Uuid.parse(it!!) })
    }

    class SSERoute0<TEvent>(path: String, elevation: Elevation, resType: TypeInfo) :
        SSERoute<Unit, TEvent>(path, elevation, resType) {
        /**
         * There are no parameters, so this always yields Unit.
         */
        override fun extractParams(reqParams: Parameters)  {}
    }

    class SSERoute1<T1, TEvent>(
        path: String, elevation: Elevation, resType: TypeInfo,
        val urlEncode: (T1) -> String, val urlDecode: (String?) -> T1
    ) : SSERoute<T1, TEvent>(path, elevation, resType) {
        /**
         * The {param} placeholder matches the "param" key read in extractParams.
         */
        override val pattern: String get() = "$path/{param}"

        /**
         * For example, path "/jobs" and a Uuid parameter give "/jobs/" followed by the Uuid's
         * string form.
         */
        override fun buildUrl(params: T1) = "$path/${urlEncode(params)}"
        override fun extractParams(reqParams: Parameters): T1? = urlDecode(reqParams["param"])
    }
}
