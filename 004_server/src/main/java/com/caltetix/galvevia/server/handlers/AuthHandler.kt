/*
 * Handles account and session operations for the server: signup through single-use invite codes,
 * password login, refresh-token rotation, logout, and admin management of invites and users. Each
 * request handler runs inside one database transaction and returns a status paired with a response
 * body built by RouteError.success, while failures are thrown as RouteError. Changes that admins
 * should see are pushed to the admin bus from coroutines launched on ServerScope, so sending them
 * does not block the reply. Whether an owner exists is cached in a field read when the object is
 * created and updated by register.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.common.HandshakeResponse
import com.caltetix.galvevia.common.InviteListResponse
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.LogoutRequest
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.common.TokenResponse
import com.caltetix.galvevia.common.UserListResponse
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.common.UuidResponse
import com.caltetix.galvevia.server.Auth
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.ServerVersion
import com.caltetix.galvevia.server.nowPlus
import com.caltetix.galvevia.server.nowPlusDays
import com.caltetix.galvevia.server.nowPlusMinutes
import com.caltetix.galvevia.server.db.Invite
import com.caltetix.galvevia.server.db.Projects
import com.caltetix.galvevia.server.db.RefreshToken
import com.caltetix.galvevia.server.db.RefreshTokens
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.db.Users
import io.ktor.http.HttpStatusCode
import io.ktor.util.logging.KtorSimpleLogger
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

object AuthHandler {
    internal val logger = KtorSimpleLogger("AuthRoutes")

    /**
     * Creates a refresh token for the user that lasts 15 days; it must be called inside an open
     * transaction, since it extends Transaction.
     */
    fun Transaction.newRefreshToken(user: User): RefreshToken {
        val rt = RefreshToken.new {
            this.user = user
            this.expires = nowPlusDays(15)
        }

        logger.info("Created refresh token for (${if (user.isAdmin) "admin" else "regular"}) user ${user.username}; expires at ${rt.expires}")
        return rt
    }

    /**
     * This initializer runs before the init block below because Kotlin initializes members in
     * textual order, so the check there sees the database state at startup.
     */
    private var _hasOwner: Boolean = transaction { User.find { Users.isOwner eq true }.count() != 0L }

    init {
        // With no owner in the database, a five-minute admin invite is created and printed to
        // stdout, so the first account can be registered from the console.
        if (!_hasOwner) {
            val invite = transaction {
                Invite.new {
                    expires = nowPlusMinutes(5)
                    inviteAsAdmin = true
                }
            }

            println("No owner yet. Use the below invite code to create an owner account (expires ${invite.expires}):")
            println(invite.id.value)
        }
    }

    suspend fun register(req: SignupRequest): Pair<HttpStatusCode, TokenResponse> = transaction {
        val invite = Invite.findById(req.invite)
            ?: throw RouteError("Invalid invite code", HttpStatusCode.Unauthorized)
        // An invite that has passed its expiry is rejected but not deleted here, so it stays in
        // the table.
        if (invite.expires < Clock.System.now())
            throw RouteError("Invite has expired", HttpStatusCode.Unauthorized)

        val admin = invite.inviteAsAdmin

        // Deleting the invite in the same transaction as creating the user makes each code usable
        // once; if user creation throws, the transaction is rolled back and the invite remains.
        invite.delete()

        val user = User.new {
            this.username = req.name
            this.password = Bcrypt.encode(req.pass)
            this.isAdmin = admin
            // Only admins get -1 here; other users keep whatever default User applies.
            if (admin) this.projectLimit = -1
            // A new user has no old projects to migrate, like those DB.migrate0To1 moves to 1.
            this.projectVersion = Projects.CURRENT_VERSION
        }

        // The first admin registered while no owner exists becomes the owner, and the cached flag
        // is set so later admin invites do not create another owner.
        if (admin && !_hasOwner) {
            user.isOwner = true
            _hasOwner = true
        }

        logger.info("New user: ${user.username} (${user.id.value}; is admin? ${user.isAdmin})")
        // The project count is sent as 0 because a new user has no projects yet.
        ServerScope.launch {
            Buses.adminBus.sendAll(AdminEvent.NewUser(UserListResponse.UserData(user.id.value, user.username, user.isAdmin, user.projectLimit, 0)))
        }

        val tok = Auth.generate(user.id.value)
        val refresh = newRefreshToken(user)

        RouteError.success(TokenResponse(tok, refresh.id.value))
    }

    suspend fun login(req: LoginRequest): Pair<HttpStatusCode, TokenResponse> = transaction {
        // The same error is used for an unknown name and for a wrong password, so the reply does
        // not reveal which one failed.
        fun invalidUser(): Nothing = throw RouteError("Login error: invalid username and/or password.", HttpStatusCode.Forbidden)
        val user = User.find { Users.username eq req.name }.firstOrNull()
            ?: invalidUser()

        if (!Bcrypt.verifyAgainst(req.pass, user.password)) invalidUser()

        val tok = Auth.generate(user.id.value)
        val refresh = newRefreshToken(user)
        
        RouteError.success(TokenResponse(tok, refresh.id.value))
    }

    /**
     * Rotates tokens: a valid refresh token yields a new access token and a new refresh token, and
     * the old one is deleted, so each refresh token works only once.
     */
    suspend fun refresh(req: RefreshRequest): Pair<HttpStatusCode, TokenResponse> = transaction {
        val rt = RefreshToken.findById(req.refreshToken)
        try {
            logger.debug("Received refresh request; token found? {} for {}, expires at {}", rt != null, rt?.user?.username, rt?.expires)
            if (rt == null || rt.expires < Clock.System.now()) {
                logger.debug("Token found? {} for {}; expires at {} (now is {})", rt != null, rt?.user?.username, rt?.expires, Clock.System.now())
                // rt is used as non-null below, so this call cannot return normally.
                RouteError.unauthorized("Invalid or expired refresh token ${req.refreshToken}.")
            }
            val user = rt.user
            val tok = Auth.generate(user.id.value)
            val refresh = newRefreshToken(user)

            rt.delete()

            RouteError.success(TokenResponse(tok, refresh.id.value))
        } catch (e: RouteError) {
            throw e
        } catch (e: Exception) {
            rt?.delete()
            throw RouteError("Invalid refresh token.", HttpStatusCode.Unauthorized)
        }
    }

    suspend fun logout(user: User, req: LogoutRequest): Pair<HttpStatusCode, EmptyResponse> = transaction {
        val tok = RefreshToken.findById(req.refresh)
            ?: return@transaction RouteError.success(EmptyResponse())

        // A token owned by another user is left alone but still answered with success, so a caller
        // cannot delete another user's session or learn whether the token exists.
        if (tok.user.id != user.id) return@transaction RouteError.success(EmptyResponse())

        tok.delete()
        logger.info("Deleted refresh token for user ${tok.user.username}")
        RouteError.success(EmptyResponse())
    }

    /**
     * Removes every refresh token of the user in one statement; access tokens already issued are
     * not touched here.
     */
    suspend fun logoutEverywhere(user: User, req: EmptyRequest): Pair<HttpStatusCode, EmptyResponse> = transaction {
        RefreshTokens.deleteWhere { RefreshTokens.userId eq user.id }
        RouteError.success(EmptyResponse())
    }

    suspend fun newInvite(user: User, req: InviteRequest): Pair<HttpStatusCode, UuidResponse> = transaction {
        val invite = Invite.new {
            // Only the owner can create admin invites; a non-owner asking for one gets a regular
            // invite without an error.
            this.inviteAsAdmin = if (user.isOwner) req.asAdmin else false
            this.expires = nowPlus(48, DateTimeUnit.HOUR)
        }

        ServerScope.launch {
            Buses.adminBus.sendAll(AdminEvent.NewInvite(InviteListResponse.Invite(invite.id.value, invite.expires, invite.inviteAsAdmin)))
        }
        
        RouteError.success(UuidResponse(invite.id.value))
    }

    suspend fun listInvites(user: User, req: EmptyRequest): Pair<HttpStatusCode, InviteListResponse> = transaction {
        val invites = Invite.all().map { InviteListResponse.Invite(it.id.value, it.expires, it.inviteAsAdmin) }
        RouteError.success(InviteListResponse(invites))
    }

    suspend fun deleteInvite(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> = transaction {
        val invite = Invite.findById(req) ?: throw RouteError("Invalid invite code", HttpStatusCode.NotFound)
        invite.delete()

        ServerScope.launch {
            Buses.adminBus.sendAll(AdminEvent.InviteDeleted(req))
        }
        
        RouteError.success(EmptyResponse())
    }

    suspend fun listUsers(user: User, req: EmptyRequest): Pair<HttpStatusCode, UserListResponse> = transaction {
        // Counting each user's projects runs one count per user in the list.
        val users = User.all().map { UserListResponse.UserData(it.id.value, it.username, it.isAdmin, it.projectLimit, it.projects.count().toInt()) }
        RouteError.success(UserListResponse(users))
    }

    suspend fun updateUser(user: User, req: Pair<Uuid, UserUpdateRequest>): Pair<HttpStatusCode, EmptyResponse> = transaction {
        val target = User.findById(req.first) ?: throw RouteError("Invalid user ID.", HttpStatusCode.NotFound)

        // check if we have permission:
        val changes = req.second
        // Each change is applied only when present in the request, and the checks run between
        // them. If the limit is changed and the admin change is then refused, the thrown error
        // makes the transaction roll back, so the limit change is not kept.
        changes.projectLimit?.let {
            if (target.isAdmin && !user.isOwner) throw RouteError("Only the server owner can modify admin project limits.", HttpStatusCode.Forbidden)
            target.projectLimit = it
        }
        changes.isAdmin?.let {
            // The owner's admin status is locked, and only the owner can change anyone else's.
            if (target.isOwner) throw RouteError("Admin-status of the server owner cannot be changed.", HttpStatusCode.Forbidden)
            if (!user.isOwner) throw RouteError("Only the server owner can change admin status.", HttpStatusCode.Forbidden)
            target.isAdmin = it
        }

        ServerScope.launch {
            // The project count is sent as 0 here, not the user's real count.
            Buses.adminBus.sendAll(AdminEvent.UserChanged(UserListResponse.UserData(target.id.value, target.username, target.isAdmin, target.projectLimit, 0)))
            // Only an explicit false triggers the disconnect; null means the field was not
            // changed.
            if (changes.isAdmin == false) {
                // a demoted user loses access to the admin bus
                Buses.adminBus.forceDisconnect(req.first)
            }
        }

        RouteError.success(EmptyResponse())
    }

    suspend fun deleteUser(user: User, req: Uuid): Pair<HttpStatusCode, EmptyResponse> = transaction {
        val target = User.findById(req) ?: throw RouteError("Invalid user ID.", HttpStatusCode.NotFound)

        if (target.isOwner) throw RouteError("The server owner's account cannot be deleted.", HttpStatusCode.Forbidden)
        // Admins can delete regular users, but only the owner can delete admins, and nobody can
        // delete the owner.
        if (target.isAdmin && !user.isOwner) throw RouteError("Only the owner can delete admin accounts.", HttpStatusCode.Forbidden)

        // Refresh tokens that reference the target are removed before the user row itself.
        RefreshTokens.deleteWhere { userId eq target.id.value }
        target.delete()

        // force-disconnect user from everything (admin bus, every other bus)
        ServerScope.launch {
            Buses.adminBus.sendAll(AdminEvent.UserDeleted(req))

            // Disconnecting the user from every bus ends any live session the deleted account
            // still holds.
            Buses.allBuses().forEach { it.forceDisconnect(req) }
        }

        RouteError.success(EmptyResponse())
    }

    /**
     * Needs no transaction; it only reports the server version so a client can check it is
     * compatible.
     */
    suspend fun handshake(req: EmptyRequest): Pair<HttpStatusCode, HandshakeResponse> {
        return RouteError.success(HandshakeResponse(serverVersion = ServerVersion.VERSION))
    }
}
