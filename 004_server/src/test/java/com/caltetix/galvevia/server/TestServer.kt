package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.IClient
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.common.TokenResponse
import com.caltetix.galvevia.server.db.DB
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.config.ApplicationConfig
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.sql.DriverManager
import kotlin.test.assertEquals
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * The real module on loopback, started once per test run (Auth.setup allows one start per JVM).
 * The tables are emptied first, so the start has no owner and prints an owner invite.
 */
object TestServer {
    lateinit var url: String
    lateinit var startOutput: String

    val ownerInvite: Uuid by lazy {
        start()
        Uuid.parse(Regex("create an owner account.*\\n(\\S+)").find(startOutput)!!.groupValues[1])
    }

    private val ownerSignup by lazy { ok { Routes.Auth.signup.call(anon, SignupRequest(ownerInvite, "owner", "pw")) } }

    /** The owner, signed up with the printed invite; logged in again at each use, as tokens last 5 minutes. */
    val owner: IClient get() = ownerSignup.let { client(ok(login("owner"))) }

    val anon: IClient by lazy { start(); IClient.Default(httpClient(null), url) }

    private fun start() {
        if (::url.isInitialized) return
        // The tests' schema (currentSchema in DATABASE_URL) is made first, since the server only makes tables.
        Regex("currentSchema=(\\w+)").find(DotEnv["DATABASE_URL"])?.let { schema ->
            DriverManager.getConnection(DotEnv["DATABASE_URL"], DotEnv.getOrDefault("DATABASE_USER", ""), DotEnv.getOrDefault("DATABASE_PASSWORD", ""))
                .use { it.createStatement().execute("CREATE SCHEMA IF NOT EXISTS ${schema.groupValues[1]}") }
        }
        DB.db
        transaction { exec("TRUNCATE entriesv2, entries, benchmarks, versions, projects, refreshtokens, invites, users, metas CASCADE") }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        val server = try {
            // application.conf names the module, so the server loads it as EngineMain does.
            embeddedServer(Netty, applicationEnvironment { config = ApplicationConfig("application.conf") }, {
                connector { host = "127.0.0.1"; port = 0 }
            }) {}.start(wait = false)
        } finally {
            System.setOut(stdout)
        }
        startOutput = out.toString()
        url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun httpClient(token: String?) = HttpClient(OkHttp) {
        install(ContentNegotiation) { json() }
        install(SSE)
        install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) }
        defaultRequest { token?.let { header(HttpHeaders.Authorization, "Bearer $it") } }
    }

    fun client(tokens: TokenResponse): IClient = IClient.Default(httpClient(tokens.access), url)

    /** Signs up [name] with an invite the owner makes (admin or not). */
    fun newUser(name: String, asAdmin: Boolean = false): IClient {
        val invite = ok { Routes.Auth.Invite.new.call(owner, InviteRequest(asAdmin)) }.uuid
        return client(ok { Routes.Auth.signup.call(anon, SignupRequest(invite, name, "pw")) })
    }

    fun login(name: String, pass: String = "pw") = runBlocking { Routes.Auth.login.call(anon, LoginRequest(name, pass)) }
}

fun <T> ok(result: Either<ErrorResponse, T>): T = when (result) {
    is Either.Value -> result.value
    is Either.Error -> throw AssertionError("Expected success, got: ${result.errorData.msg}")
}

fun <T> ok(call: suspend () -> Either<ErrorResponse, T>): T = ok(runBlocking { call() })

/** Calls [route] and checks it is refused with [status]. */
fun <TReq, TRes> refused(status: Int, route: ApiRoute<TReq, TRes>, client: IClient, req: TReq) = runBlocking {
    assertEquals(status, route.makeCall(client, req).status.value, "${route.verb} ${route.pattern}")
}
