/*
 * Tests shared client code without a server: Either's combinators, ApiRoute's mapping of HTTP
 * responses to Either values through a Ktor MockEngine, and the parsing of routes' path
 * parameters.
 */
package com.caltetix.galvevia.common

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.http.parametersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.uuid.Uuid

class CommonTest {
    @Test
    fun `Either short-circuits bind and map on an error and folds both sides`() {
        // Records whether any lambda ran. On an error, both bind and map must skip theirs.
        var ran = false
        val err: Either<String, Int> = "bad".error()
        val bound = err.bind { ran = true; (it + 1).value() }.map { ran = true; it * 2 }
        assertEquals(false, ran)
        assertEquals("bad", bound.asError())
        assertEquals("E:bad", bound.fold({ "E:$it" }, { "V:$it" }))
        val ok: Either<String, Int> = 2.value()
        // Worked through: 2, then bind gives 3, then map gives 6, and fold takes the value side.
        assertEquals("V:6", ok.bind { (it + 1).value() }.map { it * 2 }.fold({ "E:$it" }, { "V:$it" }))
        // A bind that returns an error turns the value into that error.
        assertEquals("stop", ok.bind { "stop".error() }.asError())
    }

    /**
     * Every request to this client gets the same status and JSON body, whichever route it calls.
     */
    private fun client(status: HttpStatusCode, body: String) = IClient.Default(
        HttpClient(MockEngine { respond(body, status, headersOf(HttpHeaders.ContentType, "application/json")) }) {
            install(ContentNegotiation) { json() }
        }, "http://server"
    )

    @Test
    fun `ApiRoute turns error statuses and malformed bodies into error values`() = runBlocking<Unit> {
        // Called first, so the routes print nothing during the failing calls below.
        ApiRoute.disablePrinting()
        val ok = Routes.handshake.call(client(HttpStatusCode.OK, """{"version":"1.2.1"}"""), EmptyRequest())
        assertEquals("1.2.1", assertIs<Either.Value<HandshakeResponse>>(ok).value.version)
        val refused = Routes.Auth.login.call(client(HttpStatusCode.Unauthorized, """{"msg":"Wrong password"}"""), LoginRequest("u", "p"))
        // A 401 response with a msg body comes back as an error value carrying the server's text.
        assertEquals("Wrong password", refused.asError()?.msg)
        val malformed = Routes.home.call(client(HttpStatusCode.OK, "not json"), EmptyRequest())
        // An unparsable 200 body also becomes an error value rather than an exception.
        assertIs<Either.Error<ErrorResponse>>(malformed)
    }

    @Test
    fun `routes with a path parameter parse it and refuse a malformed one`() = runBlocking<Unit> {
        val id = Uuid.random()
        assertEquals("/project/{param}", Routes.Project.get.pattern)
        assertEquals(id, Routes.Project.get.parseParams(parametersOf("param", id.toString())))
        // A param that is not a UUID gives null rather than throwing.
        assertNull(Routes.Project.get.parseParams(parametersOf("param", "nope")))
        assertNull(Routes.Project.delete.parseParams(parametersOf()))
        val body = PartialProjectRequest(name = "n")
        // The path id is parsed and handed to the lambda, which pairs it here with a fixed body.
        val parsed = Routes.Project.update.parseNonQuery(parametersOf("param", id.toString())) { _, p -> (p as Uuid) to body }
        assertEquals(id to body, parsed)
        // With a malformed id the lambda is never called, and the result is null.
        assertNull(Routes.Project.update.parseNonQuery(parametersOf("param", "x")) { _, _ -> throw AssertionError("not called") })
    }
}
