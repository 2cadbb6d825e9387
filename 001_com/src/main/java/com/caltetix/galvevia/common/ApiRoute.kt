package com.caltetix.galvevia.common

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass
import kotlin.reflect.typeOf
import kotlin.uuid.Uuid

sealed class ApiRoute<TReq, TRes> (
    val verb: String,
    val path: String,
    val elevation: Elevation,
    private val _resType: TypeInfo
) {
    /**
     * Routes with a path parameter override pattern with a "{param}" placeholder. Plain routes
     * match on path itself.
     */
    open val pattern: String = path
    /**
     * With BODY, the request comes from the body. No parse method here is overridden for it.
     */
    open val bodySource: ReqBodySource = ReqBodySource.BODY

    /** Extract the response from a [body] */
    suspend fun extract(body: HttpResponse, meta: Any? = null): Either<ErrorResponse, out TRes> {
        // Logging is on by default and shared by every route through the companion flag. meta is
        // used only in this log line.
        try {
            if(_printExtraction)
                println("Extracting response for $verb $pattern [${body.status.value}] as ${_resType.type.simpleName} (${_resType.kotlinType}${if(meta != null) "; meta = $meta" else ""})")
            return if(body.status.isSuccess()) {
                @Suppress("UNCHECKED_CAST")
                value(body.body(_resType) as TRes)
            } else {
                // A non-success status is read as ErrorResponse. An empty body gives null here,
                // which fails the cast and ends up in the catch below.
                error(body.call.bodyNullable(TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>())) as ErrorResponse)
            }
        } catch(e: Exception) {
            // Every failure becomes an ErrorResponse rather than an exception. This covers
            // decoding a success body as TRes, decoding an error body, and the cast above, so
            // callers only ever get an Either back.
            return error(ErrorResponse("Failed to parse response: ${e.message}"))
        }
    }

    /** Call the [client] */
    suspend fun call(client: IClient, body: TReq, meta: Any? = null): Either<ErrorResponse, out TRes> {
        // This returns the result of extract, so it never throws for a bad or error response body.
        val res = makeCall(client, body)
        return extract(res, meta)
    }

    abstract suspend fun makeCall(client: IClient, body: TReq): HttpResponse

    /**
     * Each default throws. A subclass overrides only the parser that matches its bodySource, so
     * calling any other one throws UnsupportedOperationException.
     */
    open suspend fun parseParams(params: Parameters): TReq? { throw UnsupportedOperationException() }
    open suspend fun parseQuery(params: Parameters): TReq? { throw UnsupportedOperationException() }
    open suspend fun parseNonBody(query: Parameters, params: Parameters): TReq? { throw UnsupportedOperationException() }
    open suspend fun parseNonQuery(params: Parameters, receiver: suspend (KClass<*>, Any) -> TReq?): TReq? { throw UnsupportedOperationException() }

    enum class ReqBodySource {
        BODY, PARAMS, QUERY, NON_BODY, NON_QUERY
    }

    companion object {
        private var _printExtraction = true
        fun disablePrinting() { _printExtraction = false }

        /**
         * A null input fails the non-null assertion, and the exception is caught the same way as a
         * malformed string, so both give null.
         */
        fun parseUuid(str: String?): Uuid? = try { Uuid.parse(str!!) } catch (e: Exception) { null }

        // GET /path
        inline fun <reified TRes> get(path: String, elevation: Elevation) =
            GetRoute<TRes>(path, elevation, typeInfo<TRes>())
        // GET /path/[param]
        inline fun <TReq : Any, reified TRes> get1(path: String, elevation: Elevation, noinline encode: (TReq) -> String = { it.toString() }, noinline decode: (String?) -> TReq?) =
            GetRoute1<TReq, TRes>(path, elevation, typeInfo<TRes>(), encode, decode)
        inline fun <reified TRes> getUuid(path: String, elevation: Elevation) =
            GetRoute1<Uuid, TRes>(path, elevation, typeInfo<TRes>(), Uuid::toString, ::parseUuid)

        // POST /path (body)
        inline fun <reified TReq : Any, reified TRes> post(path: String, elevation: Elevation) =
            PostRoute<TReq, TRes>(path, elevation, typeInfo<TReq>(), typeInfo<TRes>())
        // POST /path/[param]/path2 (body)
        inline fun <TReq, reified TBody, reified TRes> post1(pathPre: String, pathPost: String, elevation: Elevation, noinline encode: (TReq) -> String, noinline decode: (String?) -> TReq?) =
            PostRoute1<TReq, TBody, TRes>(pathPre, pathPost, elevation, typeInfo<TBody>(), typeInfo<TRes>(), encode, decode)
        inline fun <reified TBody, reified TRes> postUuid(pathPre: String, pathPost: String, elevation: Elevation) =
            PostRoute1<Uuid, TBody, TRes>(pathPre, pathPost, elevation, typeInfo<TBody>(), typeInfo<TRes>(), Uuid::toString, ::parseUuid)
        inline fun <reified TReq : Any> postNoRes(path: String, elevation: Elevation) =
            PostRoute<TReq, EmptyResponse>(path, elevation, typeInfo<TReq>(), typeInfo<EmptyResponse>())

        // DELETE /path/[param]
        inline fun <TReq : Any, reified TRes> delete1(path: String, elevation: Elevation, noinline encode: (TReq) -> String = { it.toString() }, noinline decode: (String?) -> TReq?) =
            DeleteRoute1<TReq, TRes>(path, elevation, typeInfo<TRes>(), encode, decode)
        inline fun <reified TRes> deleteUuid(path: String, elevation: Elevation) =
            DeleteRoute1<Uuid, TRes>(path, elevation, typeInfo<TRes>(), Uuid::toString, ::parseUuid)
        inline fun <reified TReq : Any> delete1NoRes(path: String, elevation: Elevation, noinline encode: (TReq) -> String = {it.toString()}, noinline decode: (String?) -> TReq?) =
            DeleteRoute1<TReq, EmptyResponse>(path, elevation, typeInfo<EmptyResponse>(), encode, decode)
        /**
         * This needs no reified type, so unlike the other factories it is not inline.
         */
        fun deleteUuidNoRes(path: String, elevation: Elevation) =
            DeleteRoute1<Uuid, EmptyResponse>(path, elevation, typeInfo<EmptyResponse>(), Uuid::toString, ::parseUuid)

        // PATCH /path/[param] (body)
        inline fun <TReq, reified TBody, reified TRes> patch1(path: String, elevation: Elevation, noinline encode: (TReq) -> String, noinline decode: (String?) -> TReq?) =
            PatchRoute1<TReq, TBody, TRes>(path, elevation, typeInfo<TRes>(), typeInfo<TBody>(), encode, decode)
        inline fun <reified TBody, reified TRes> patchUuid(path: String, elevation: Elevation) =
            PatchRoute1<Uuid, TBody, TRes>(path, elevation, typeInfo<TRes>(), typeInfo<TBody>(), Uuid::toString, ::parseUuid)
        inline fun <reified TBody> patchUuidNoRes(path: String, elevation: Elevation) =
            PatchRoute1<Uuid, TBody, EmptyResponse>(path, elevation, typeInfo<EmptyResponse>(), typeInfo<TBody>(), Uuid::toString, ::parseUuid)
    }

    class GetRoute<TRes>(path: String, elevation: Elevation, resType: TypeInfo): ApiRoute<EmptyRequest, TRes>("GET", path, elevation, resType) {
        override suspend fun makeCall(client: IClient, body: EmptyRequest): HttpResponse = client.client.request {
            // The join adds no separator between serverUrl and path.
            url(client.serverUrl + path)
            method = HttpMethod.Get
        }

        /**
         * GET takes no input, so this fills in an empty request.
         */
        suspend fun makeCall(client: IClient): HttpResponse = makeCall(client, EmptyRequest())
    }

    class GetRoute1<TReq : Any, TRes>(path: String, elevation: Elevation, resType: TypeInfo, val urlEncode: (TReq) -> String, val urlDecode: (String?) -> TReq?): ApiRoute<TReq, TRes>("GET", path, elevation, resType) {
        override val bodySource: ReqBodySource = ReqBodySource.PARAMS
        override val pattern: String = "$path/{param}"

        override suspend fun makeCall(client: IClient, body: TReq): HttpResponse = client.client.request {
            // The encoded value is appended as is, so urlEncode must return a valid single path
            // segment.
            url(client.serverUrl + path + "/${urlEncode(body)}")
            method = HttpMethod.Get
        }

        /**
         * The key "param" must match the placeholder in pattern.
         */
        override suspend fun parseParams(params: Parameters) = urlDecode(params["param"])
    }

    class PostRoute<TReq : Any, TRes>(path: String, elevation: Elevation, private val _reqType: TypeInfo, resType: TypeInfo): ApiRoute<TReq, TRes>("POST", path, elevation, resType) {
        override suspend fun makeCall(client: IClient, body: TReq): HttpResponse = client.client.request {
            url(client.serverUrl + path)
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)

            setBody(body, _reqType)
        }
    }

    /**
     * The superclass path is the full pattern, placeholder included. makeCall therefore builds the
     * URL from pathPre and pathPost instead of path.
     */
    class PostRoute1<TReq, TBody, TRes>(private val pathPre: String, private val pathPost: String, elevation: Elevation, private val _bodyType: TypeInfo, resType: TypeInfo, val urlEncode: (TReq) -> String, val urlDecode: (String?) -> TReq?): ApiRoute<Pair<TReq, TBody>, TRes>("POST", "$pathPre/{param}/$pathPost", elevation, resType) {
        override val pattern: String = "$pathPre/{param}/$pathPost"
        override val bodySource: ReqBodySource = ReqBodySource.NON_QUERY

        override suspend fun makeCall(client: IClient, body: Pair<TReq, TBody>): HttpResponse = client.client.request {
            url(client.serverUrl + pathPre + "/${urlEncode(body.first)}" + "/$pathPost")
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)

            setBody(body.second, _bodyType)
        }

        /**
         * If the path parameter cannot be decoded, this returns null without calling receiver.
         * Otherwise receiver gets the body class and the decoded parameter and builds the pair.
         */
        override suspend fun parseNonQuery(params: Parameters, receiver: suspend (KClass<*>, Any) -> Pair<TReq, TBody>?): Pair<TReq, TBody>? {
            val param = urlDecode(params["param"]) ?: return null
            return receiver(_bodyType.type, param)
        }
    }

    /**
     * Here resType comes before the body type, the reverse of PostRoute1. patch1 and patchUuid
     * pass them in that order.
     */
    class PatchRoute1<TReq, TBody, TRes>(path: String, elevation: Elevation, resType: TypeInfo, private val _bodyType: TypeInfo, val urlEncode: (TReq) -> String, val urlDecode: (String?) -> TReq?): ApiRoute<Pair<TReq, TBody>, TRes>("PATCH", path, elevation, resType) {
        override val bodySource: ReqBodySource = ReqBodySource.NON_QUERY
        override val pattern: String = "$path/{param}"

        override suspend fun makeCall(client: IClient, body: Pair<TReq, TBody>): HttpResponse = client.client.request {
            url(client.serverUrl + path + "/${urlEncode(body.first)}")
            method = HttpMethod.Patch
            contentType(ContentType.Application.Json)

            setBody(body.second, _bodyType)
        }

        override suspend fun parseNonQuery(params: Parameters, receiver: suspend (KClass<*>, Any) -> Pair<TReq, TBody>?): Pair<TReq, TBody>? {
            val param = urlDecode(params["param"]) ?: return null
            return receiver(_bodyType.type, param)
        }
    }

    class DeleteRoute1<TReq : Any, TRes>(path: String, elevation: Elevation, resType: TypeInfo, val urlEncode: (TReq) -> String, val urlDecode: (String?) -> TReq?): ApiRoute<TReq, TRes>("DELETE", path, elevation, resType) {
        override val bodySource: ReqBodySource = ReqBodySource.PARAMS
        override val pattern: String = "$path/{param}"

        override suspend fun makeCall(client: IClient, body: TReq): HttpResponse = client.client.request {
            url(client.serverUrl + path + "/${urlEncode(body)}")
            method = HttpMethod.Delete
        }

        override suspend fun parseParams(params: Parameters) = urlDecode(params["param"])
    }
}
