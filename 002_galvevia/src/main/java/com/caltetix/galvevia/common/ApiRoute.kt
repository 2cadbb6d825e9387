/*
 * Defines typed HTTP endpoints, each bundling a verb, a path, an Elevation and the Ktor TypeInfo
 * needed to serialize erased generic request and response types. On the calling side, call runs
 * makeCall, which builds the URL from client.serverUrl plus the path and sends the request, then
 * extract turns the response into an Either of ErrorResponse or TRes. The pattern and bodySource
 * values, together with the parse methods, rebuild a request value from path or query Parameters.
 * Companion factories capture the reified types so call sites never build TypeInfo by hand. All
 * routes share one printing flag held in the companion.
 */
package com.caltetix.galvevia.common

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.KClass
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * TRes is erased inside the class, so _resType carries the runtime type that extract needs to
 * deserialize a successful body.
 */
@OptIn(ExperimentalUuidApi::class)
sealed class ApiRoute<TReq, TRes>(
    val verb: String,
    val path: String,
    val elevation: Elevation,
    private val _resType: TypeInfo
) {
    /**
     * Each value other than BODY lines up by name with one of the parse methods below (PARAMS with
     * parseParams, NON_QUERY with parseNonQuery, and so on). BODY is the default and overrides
     * none of them.
     */
    enum class ReqBodySource {
        BODY,
        PARAMS,
        QUERY,
        NON_BODY,
        NON_QUERY
    }

    /**
     * Routes with a path parameter override this to add a placeholder. For example, GetRoute1 with
     * path "/items" exposes "/items/{param}", while its makeCall puts the encoded value where
     * {param} sits.
     */
    open val pattern = path
    open val bodySource = ReqBodySource.BODY

    /**
     * A success status decodes TRes, and any other status decodes the body as ErrorResponse. A
     * decoding failure in either branch, such as an error body that is not an ErrorResponse, is
     * caught and wrapped into an ErrorResponse whose message starts with "Failed to parse
     * response".
     */
    suspend fun extract(body: HttpResponse, meta: Any? = null): Either<ErrorResponse, TRes> {
        return try {
            // The flag lives in the companion, so disablePrinting silences logging for every route
            // at once. meta is used only in this log line.
            if (_printExtraction) {
                println("Extracting response for $verb $pattern [${body.status.value}] as ${_resType.type.simpleName} (${_resType.kotlinType}${meta?.let { "; meta = $it" } ?: ""})")
            }
            if (body.status.isSuccess())
                // The explicit typeInfo is required because the reified form cannot see TRes here.
                value(body.body<TRes>(typeInfo = _resType))
            else
                error(body.body<ErrorResponse>())
        } catch (e: Exception) {
            error(ErrorResponse("Failed to parse response: ${e.message}"))
        }
    }
    /**
     * Subclasses append the path directly to client.serverUrl without adding a separator, so the
     * two strings must join into a valid URL as given.
     */
    abstract suspend fun makeCall(client: IClient, body: TReq): HttpResponse
    /**
     * makeCall runs outside extract's try block, so network or request failures propagate to the
     * caller instead of becoming an ErrorResponse.
     */
    suspend fun call(client: IClient, body: TReq, meta: Any? = null): Either<ErrorResponse, TRes> {
        val response = makeCall(client, body)
        return extract(response, meta)
    }

    /**
     * Each default throws, so a route whose bodySource names one of these methods must override
     * it.
     */
    open suspend fun parseParams(params: Parameters): TReq? {
        throw UnsupportedOperationException()
    }
    open suspend fun parseQuery(params: Parameters): TReq {
        throw UnsupportedOperationException()
    }

    open suspend fun parseNonBody(query: Parameters, params: Parameters): TReq {
        throw UnsupportedOperationException()
    }

    /**
     * The receiver gets the body's KClass and the already-decoded path value, and it is
     * responsible for reading the body and building the request pair.
     */
    open suspend fun parseNonQuery(params: Parameters, receiver: suspend (KClass<*>, Any) -> TReq): TReq? {
        throw UnsupportedOperationException()
    }

    /**
     * The whole TReq is sent as the JSON body. _reqType lets setBody serialize it despite erasure.
     */
    class PostRoute<TReq, TRes>(
        path: String, elevation: Elevation,
        private val _reqType: TypeInfo, resType: TypeInfo
    ): ApiRoute<TReq, TRes>("POST", path, elevation, resType) {
        override suspend fun makeCall(client: IClient, body: TReq): HttpResponse
            = client.client.post("${client.serverUrl}${path}") {
                contentType(ContentType.Application.Json)
                setBody(body, _reqType)
            }
    }

    /**
     * The encoded value sits in the middle of the path. For example, pathPre "/a", pathPost "b"
     * and value 5 give serverUrl + "/a/5/b".
     */
    class PostRoute1<TReq, TBody, TRes>(
        private val pathPre: String,
        private val pathPost: String,
        elevation: Elevation,
        private val _bodyType: TypeInfo, resType: TypeInfo,
        val urlEncode: (TReq) -> String, val urlDecode: (String?) -> TReq?
    ): ApiRoute<Pair<TReq, TBody>, TRes>("POST", "$pathPre/{param}/$pathPost", elevation, resType) {
        /**
         * This is the same string passed to the base constructor as path, so path already holds
         * the placeholder here.
         */
        override val pattern = "$pathPre/{param}/$pathPost"
        override val bodySource = ReqBodySource.NON_QUERY

        override suspend fun makeCall(client: IClient, body: Pair<TReq, TBody>): HttpResponse {
            return client.client.post("${client.serverUrl}${pathPre}/${urlEncode(body.first)}/${pathPost}") {
                contentType(ContentType.Application.Json)
                setBody(body.second, _bodyType)
            }
        }

        // Decodes the path parameter, then lets the receiver read the body as _bodyType
        override suspend fun parseNonQuery(
            params: Parameters,
            receiver: suspend (KClass<*>, Any) -> Pair<TReq, TBody>
        ): Pair<TReq, TBody>? {
            // A missing or undecodable parameter returns null before the receiver runs, so the
            // body is never read in that case.
            val param = urlDecode(params["param"]) ?: return null
            return receiver(_bodyType.type, param)
        }
    }

    class GetRoute<TRes>(path: String, elevation: Elevation, resType: TypeInfo)
        : ApiRoute<EmptyRequest, TRes>("GET", path, elevation, resType) {
        /**
         * EmptyRequest is ignored, and no body is sent.
         */
        override suspend fun makeCall(client: IClient, body: EmptyRequest) =
            client.client.get("${client.serverUrl}${path}")

        /**
         * This overload lets callers skip building an EmptyRequest.
         */
        suspend fun makeCall(client: IClient): HttpResponse =
            makeCall(client, EmptyRequest())
    }

    class GetRoute1<TReq, TRes>(path: String, elevation: Elevation, resType: TypeInfo,
        val urlEncode: (TReq) -> String,
        val urlDecode: (String?) -> TReq?
    ): ApiRoute<TReq, TRes>("GET", path, elevation, resType) {
        override val pattern = "$path/{param}"
        override val bodySource = ReqBodySource.PARAMS

        override suspend fun makeCall(client: IClient, body: TReq): HttpResponse
            = client.client.get("${client.serverUrl}${path}/${urlEncode(body)}")

        /**
         * The result is null whenever urlDecode rejects the segment or the parameter is absent.
         */
        override suspend fun parseParams(params: Parameters): TReq?
            = urlDecode(params["param"])
    }

    /**
     * This has the same shape as GetRoute1, differing only in the verb.
     */
    class DeleteRoute1<TReq, TRes>(path: String, elevation: Elevation, resType: TypeInfo,
        val urlEncode: (TReq) -> String,
        val urlDecode: (String?) -> TReq?
    ): ApiRoute<TReq, TRes>("DELETE", path, elevation, resType) {
        override val pattern = "$path/{param}"
        override val bodySource = ReqBodySource.PARAMS

        override suspend fun makeCall(client: IClient, body: TReq): HttpResponse
            = client.client.delete("${client.serverUrl}${path}/${urlEncode(body)}")

        override suspend fun parseParams(params: Parameters): TReq?
            = urlDecode(params["param"])
    }

    /**
     * Unlike PostRoute1, resType comes before _bodyType in this constructor. The patch factories
     * pass them in that order.
     */
    class PatchRoute1<TReq, TBody, TRes>(
        path: String, elevation: Elevation, resType: TypeInfo, private val _bodyType: TypeInfo,
        val urlEncode: (TReq) -> String, val urlDecode: (String?) -> TReq?
    ): ApiRoute<Pair<TReq, TBody>, TRes>("PATCH", path, elevation, resType) {
        override val bodySource = ReqBodySource.NON_QUERY
        override val pattern = "$path/{param}"

        override suspend fun makeCall(client: IClient, body: Pair<TReq, TBody>): HttpResponse {
            return client.client.patch("${client.serverUrl}${path}/${urlEncode(body.first)}") {
                contentType(ContentType.Application.Json)
                setBody(body.second, _bodyType)
            }
        }

        // Decodes the path parameter, then lets the receiver read the body as _bodyType
        override suspend fun parseNonQuery(
            params: Parameters,
            receiver: suspend (KClass<*>, Any) -> Pair<TReq, TBody>
        ): Pair<TReq, TBody>? {
            val param = urlDecode(params["param"]) ?: return null
            return receiver(_bodyType.type, param)
        }

    }

    companion object {
        /**
         * The flag starts true. The companion offers only a way to switch it off.
         */
        private var _printExtraction = true
        fun disablePrinting() { _printExtraction = false }
        @OptIn(ExperimentalUuidApi::class)
        fun parseUuid(str: String?): Uuid? {
            if (str == null) return null
            try {
                return Uuid.parse(str)
            } catch (e: Exception) {
                return null
            }
        }


        /**
         * The factories are inline with reified types so typeInfo is captured at the call site,
         * where the concrete type is known.
         */
        inline fun <reified TRes> get(path: String, elevation: Elevation) =
            GetRoute<TRes>(path, elevation, typeInfo<TRes>())
        /**
         * Encoding defaults to toString. Decoding has no default, so each caller states how to
         * read the segment back.
         */
        inline fun <TReq, reified TRes> get1(
            path: String,
            elevation: Elevation,
            noinline encode: (TReq) -> String = { it.toString() },
            noinline decode: (String?) -> TReq?
        ) = GetRoute1<TReq, TRes>(path, elevation, typeInfo<TRes>(), encode, decode)
        inline fun <reified TRes> getUuid(path: String, elevation: Elevation) =
            GetRoute1<Uuid, TRes>(path, elevation, typeInfo<TRes>(), { it.toString() }, { parseUuid(it) })

        inline fun <reified TReq, reified TRes> post(path: String, elevation: Elevation) =
            PostRoute<TReq, TRes>(path, elevation, typeInfo<TReq>(), typeInfo<TRes>())
        /**
         * TReq is not reified because it only passes through encode. TBody and TRes need TypeInfo
         * for the body and the response.
         */
        inline fun <TReq, reified TBody, reified TRes> post1(
            pathPre: String,
            pathPost: String,
            elevation: Elevation,
            noinline encode: (TReq) -> String,
            noinline decode: (String?) -> TReq?
        )
            = PostRoute1<TReq, TBody, TRes>(pathPre, pathPost, elevation, typeInfo<TBody>(), typeInfo<TRes>(), encode, decode)
        inline fun <reified TBody, reified TRes> postUuid(pathPre: String, pathPost: String, elevation: Elevation) =
            PostRoute1<Uuid, TBody, TRes>(pathPre, pathPost, elevation, typeInfo<TBody>(), typeInfo<TRes>(), { it.toString() }, { parseUuid(it) })
        /**
         * The response decodes as EmptyResponse.
         */
        inline fun <reified TReq> postNoRes(
            path: String,
            elevation: Elevation
        ) = PostRoute<TReq, EmptyResponse>(path, elevation, typeInfo<TReq>(), typeInfo<EmptyResponse>())

        inline fun <TReq, reified TRes> delete1(
            path: String,
            elevation: Elevation,
            noinline encode: (TReq) -> String = { it.toString() },
            noinline decode: (String?) -> TReq?
        ) = DeleteRoute1<TReq, TRes>(path, elevation, typeInfo<TRes>(), encode, decode)
        inline fun <reified TRes> deleteUuid(path: String, elevation: Elevation) =
            DeleteRoute1<Uuid, TRes>(path, elevation, typeInfo<TRes>(), { it.toString() }, { parseUuid(it) })

        inline fun <TReq> delete1NoRes(
            path: String,
            elevation: Elevation,
            noinline encode: (TReq) -> String = { it.toString() },
            noinline decode: (String?) -> TReq?
        ) = DeleteRoute1<TReq, EmptyResponse>(path, elevation, typeInfo<EmptyResponse>(), encode, decode)
        /**
         * Nothing needs reifying here, so this factory is an ordinary function.
         */
        fun deleteUuidNoRes(path: String, elevation: Elevation) =
            DeleteRoute1<Uuid, EmptyResponse>(path, elevation, typeInfo<EmptyResponse>(), { it.toString() }, { parseUuid(it) })

        /**
         * typeInfo<TRes>() is passed before typeInfo<TBody>() to match the PatchRoute1 parameter
         * order.
         */
        inline fun <TReq, reified TBody, reified TRes> patch1(path: String, elevation: Elevation,
            noinline encode: (TReq) -> String, noinline decode: (String?) -> TReq?
        ) =
            PatchRoute1<TReq, TBody, TRes>(path, elevation, typeInfo<TRes>(), typeInfo<TBody>(), encode, decode)
        inline fun <reified TBody, reified TRes> patchUuid(path: String, elevation: Elevation) =
            PatchRoute1<Uuid, TBody, TRes>(path, elevation, typeInfo<TRes>(), typeInfo<TBody>(), { it.toString() }, { parseUuid(it) })
        /**
         * This delegates to patchUuid with EmptyResponse as the response type.
         */
        inline fun <reified TBody> patchUuidNoRes(path: String, elevation: Elevation) =
            patchUuid<TBody, EmptyResponse>(path, elevation)
    }
}
