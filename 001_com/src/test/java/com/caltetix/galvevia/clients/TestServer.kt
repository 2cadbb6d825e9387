package com.caltetix.galvevia.clients

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.common.IClient
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.ProtocolVersion
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.server.db.DB
import com.caltetix.galvevia.server.DotEnv
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import io.ktor.server.config.ApplicationConfig
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.sql.DriverManager
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * The real server on loopback, started once per test run against an emptied schema, so its start
 * prints an owner invite; and the desktop's own providers and client, constructed once.
 */
object TestServer {
    val url: String by lazy { start() }
    private lateinit var startOutput: String

    val auth: AuthProvider by lazy { AuthProvider.construct().also { SnackProvider.construct() } }
    val client: Client by lazy { Client.construct(auth) }

    /** The owner, signed up through the routes with the printed invite. */
    private val owner: IClient by lazy {
        val invite = Uuid.parse(Regex("create an owner account.*\\n(\\S+)").find(url.let { startOutput })!!.groupValues[1])
        val tokens = ok(runBlocking { Routes.Auth.signup.call(IClient.Default(http(null), url), SignupRequest(invite, "owner", "pw")) })
        IClient.Default(http(tokens.access), url)
    }

    /** A call of the routes as the owner, from outside the desktop (as the CLI or curl would). */
    fun <T> asOwner(call: suspend (IClient) -> Either<*, T>): T = ok(runBlocking { call(owner) })

    /** A call of the routes as [name], signed up by [signupAndLogin], from outside the desktop. */
    fun <T> asUser(name: String, call: suspend (IClient) -> Either<*, T>): T = ok(runBlocking {
        call(IClient.Default(http(ok(Routes.Auth.login.call(IClient.Default(http(null), url), LoginRequest(name, "pw"))).access), url))
    })

    /** A new invite code made by the owner. */
    fun invite(asAdmin: Boolean = false): String =
        ok(runBlocking { Routes.Auth.Invite.new.call(owner, InviteRequest(asAdmin)) }).uuid.toString()

    /** Sets [name]'s project limit, as the owner, behind the desktop's back. */
    fun setLimit(name: String, limit: Int) = runBlocking {
        val id = ok(Routes.Auth.User.list.call(owner, EmptyRequest())).users.single { it.name == name }.id
        ok(Routes.Auth.User.update.call(owner, id to UserUpdateRequest(projectLimit = limit)))
    }

    /** Signs up [name] with a new invite and logs the desktop's providers in as that user. */
    fun signupAndLogin(name: String, asAdmin: Boolean = false) {
        auth.setServer(url, ProtocolVersion.VERSION)
        auth.onLogin(ok(runBlocking { client.callRoute(Routes.Auth.signup, SignupRequest(Uuid.parse(invite(asAdmin)), name, "pw")) }))
    }

    /** Logs the desktop's providers in as the server's owner. */
    fun loginOwner() {
        owner
        auth.setServer(url, ProtocolVersion.VERSION)
        auth.onLogin(ok(runBlocking { client.callRoute(Routes.Auth.login, LoginRequest("owner", "pw")) }))
    }

    private fun start(): String {
        // The schema is made first, since the server only makes tables.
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
            embeddedServer(Netty, applicationEnvironment { config = ApplicationConfig("application.conf") }, {
                connector { host = "127.0.0.1"; port = 0 }
            }) {}.start(wait = false)
        } finally {
            System.setOut(stdout)
        }
        startOutput = out.toString()
        return "http://localhost:" + runBlocking { server.engine.resolvedConnectors().first().port }
    }

    private fun http(token: String?) = HttpClient(OkHttp) {
        install(ContentNegotiation) { json() }
        install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) }
        defaultRequest { token?.let { header(HttpHeaders.Authorization, "Bearer $it") } }
    }

    private fun <T> ok(result: Either<*, T>): T = when (result) {
        is Either.Value -> result.value
        is Either.Error -> throw AssertionError("Expected success, got: ${result.errorData}")
    }
}
