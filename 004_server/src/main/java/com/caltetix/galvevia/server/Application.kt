/*
 * Starts a Ktor server on Netty and configures it in one module. The module first sets up auth and
 * the database and migrates the stored schema revision up to the current one. Only then does it
 * install the plugins: JSON content negotiation, CORS, status pages, SSE, WebSockets and JWT
 * authentication. Last, it binds each route to its handler. Four routes are reachable without a
 * token; every other route sits inside the default JWT block and is registered through helpers
 * named by verb plus Auth or Admin, or by stream kind.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.server.db.DB
import com.caltetix.galvevia.server.db.Meta
import com.caltetix.galvevia.server.db.Metas
import com.caltetix.galvevia.server.handlers.AuthHandler
import com.caltetix.galvevia.server.handlers.ProjectHandler
import com.caltetix.galvevia.server.handlers.cseAuth
import com.caltetix.galvevia.server.handlers.deleteAdmin
import com.caltetix.galvevia.server.handlers.deleteAuth
import com.caltetix.galvevia.server.handlers.get
import com.caltetix.galvevia.server.handlers.getAdmin
import com.caltetix.galvevia.server.handlers.getAuth
import com.caltetix.galvevia.server.handlers.patchAdmin
import com.caltetix.galvevia.server.handlers.patchAuth
import com.caltetix.galvevia.server.handlers.post
import com.caltetix.galvevia.server.handlers.postAdmin
import com.caltetix.galvevia.server.handlers.postAuth
import com.caltetix.galvevia.server.handlers.sseAdmin
import com.caltetix.galvevia.server.handlers.sseAuth
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.jwt.jwt
import io.ktor.server.netty.EngineMain
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json

/**
 * EngineMain reads the server config and starts Netty with the modules that config names.
 */
fun main(args: Array<String>) = EngineMain.main(args)

/**
 * The server: settings from application.conf (port, ktor.jwt.*) and .env (DATABASE_*), then
 * every route of [Routes] with its handler.
 */
fun Application.module() {
    // Auth.setup runs before Authentication is installed, where installRealmVerifier reads the
    // auth setup.
    Auth.setup(this)
    // The value is discarded, so the read only matters for the initialization it triggers, before
    // Meta is queried on the next line.
    DB.db
    // Migration runs only when the stored revision is lower: a stored 0 with a current 1 calls
    // migrate(0, 1), while an equal or higher revision does nothing.
    Meta.single.revision.let { if (it < Metas.CURRENT_REVISION) DB.migrate(it, Metas.CURRENT_REVISION) }
    // The first use of AuthHandler prints an owner invite when the server has no owner yet.
    AuthHandler.logger.info("Server ${ServerVersion.VERSION} starting")

    install(ContentNegotiation) { json() }
    install(CORS) {
        // Any origin may call the API; the two headers let bearer tokens and JSON bodies pass
        // preflight.
        anyHost()
        allowHeader(HttpHeaders.Authorization)
        allowHeader(HttpHeaders.ContentType)
        // PATCH and DELETE must be added because the CORS plugin allows only GET, POST and HEAD by
        // default.
        allowMethod(HttpMethod.Patch)
        allowMethod(HttpMethod.Delete)
    }
    install(StatusPages) {
        // Only a plugin's bare status (no body) gets these bodies; a handler's own JSON error stays.
        status(HttpStatusCode.Unauthorized) { status ->
            if (content is OutgoingContent.NoContent) unauthorizedResponder(call, status)
        }
        // A CORS rejection ends as a bare 403, which this handler gives a body.
        status(HttpStatusCode.Forbidden) { status ->
            if (content is OutgoingContent.NoContent) corsFailedResponder(call, status)
        }
    }
    install(SSE)
    // WebSocket frames use the default kotlinx Json instance for serialized sends and receives.
    install(WebSockets) { contentConverter = KotlinxWebsocketSerializationConverter(Json) }
    install(Authentication) {
        // This provider has no name, so it is the default one that the plain authenticate block
        // below uses.
        jwt {
            Auth.installRealmVerifier(this)
            // A non-null result from jwtValidate becomes the call's principal; a null result sends
            // the call to the challenge.
            validate { jwtValidate(this, it) }
            // The challenge runs when the token is missing or fails verification or validation.
            challenge { scheme, realm -> jwtChallengeResponder(this, scheme, realm) }
        }
    }

    routing {
        get(Routes.handshake, AuthHandler::handshake)
        // Login, signup and refresh stay outside authenticate, because a client calling them has
        // no valid access token yet.
        post(Routes.Auth.login, AuthHandler::login)
        post(Routes.Auth.signup, AuthHandler::register)
        post(Routes.Auth.refresh, AuthHandler::refresh)

        authenticate {
            postAuth(Routes.Auth.logout, AuthHandler::logout)
            postAuth(Routes.Auth.logoutEverywhere, AuthHandler::logoutEverywhere)
            postAdmin(Routes.Auth.Invite.new, AuthHandler::newInvite)
            getAdmin(Routes.Auth.Invite.list, AuthHandler::listInvites)
            deleteAdmin(Routes.Auth.Invite.delete, AuthHandler::deleteInvite)
            getAdmin(Routes.Auth.User.list, AuthHandler::listUsers)
            patchAdmin(Routes.Auth.User.update, AuthHandler::updateUser)
            deleteAdmin(Routes.Auth.User.delete, AuthHandler::deleteUser)

            getAuth(Routes.home, ProjectHandler::home)
            postAuth(Routes.migrate0To1, ProjectHandler::migrate01)
            postAuth(Routes.Project.new, ProjectHandler::createProject)
            getAuth(Routes.Project.get, ProjectHandler::getProject)
            patchAuth(Routes.Project.update, ProjectHandler::updateProject)
            deleteAuth(Routes.Project.delete, ProjectHandler::deleteProject)
            deleteAuth(Routes.Project.rmMonitor, ProjectHandler::deleteMonitor)
            postAuth(Routes.Benchmark.new, ProjectHandler::createBenchmark)
            patchAuth(Routes.Benchmark.update, ProjectHandler::updateBenchmark)
            deleteAuth(Routes.Benchmark.delete, ProjectHandler::deleteBenchmark)
            postAuth(Routes.Version.new, ProjectHandler::createVersion)
            patchAuth(Routes.Version.update, ProjectHandler::updateVersion)
            deleteAuth(Routes.Version.delete, ProjectHandler::deleteVersion)
            postAuth(Routes.Entry.new, ProjectHandler::createEntry)
            deleteAuth(Routes.Entry.delete, ProjectHandler::deleteEntry)

            // The check here does nothing, so every authenticated user gets the shared home bus.
            sseAuth(Routes.SSE.home, { _, _ -> }) { _, _, _ -> Buses.homeBus }
            sseAdmin(Routes.SSE.admin) { _, _, _ -> Buses.adminBus }
            // The bus is chosen per project id, and only after ProjectAccessCheck has run.
            sseAuth(Routes.SSE.projectSpecific, ProjectAccessCheck()) { _, id, _ -> Buses.projectBus(id) }
            // The monitor stream uses a MonitorBusSetup object where the other streams pass a
            // lambda.
            sseAuth(Routes.SSE.monitor, ProjectAccessCheckWithFlag(), MonitorBusSetup())
            // Client-sent monitor events are checked, set up, delivered through
            // deliverClientMonitorEvent and torn down by ProjectHandler.
            cseAuth(Routes.CSE.monitor, ProjectAccessCseCheck(), ProjectHandler::monitorSetup, ProjectHandler::monitorTeardown, ::deliverClientMonitorEvent)
        }
    }
}
