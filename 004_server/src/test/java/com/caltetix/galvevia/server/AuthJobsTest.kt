/*
 * Drives sign-up, login, token refresh and logout over the API as the anonymous client and as
 * signed-in clients. refused checks the HTTP status of each refusal. One test edits an invite
 * directly in the database inside a transaction and expects the server to see the change, so both
 * share one database.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.LogoutRequest
import com.caltetix.galvevia.common.ProtocolVersion
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.server.TestServer.anon
import com.caltetix.galvevia.server.TestServer.owner
import com.caltetix.galvevia.server.db.Invite
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** S1 and S2: handshake, owner invite, sign-up, login, refresh, logout. */
class AuthJobsTest {
    @Test
    fun `handshake answers both versions and the first start prints the owner invite`() {
        val hs = ok { Routes.handshake.call(anon, EmptyRequest()) }
        assertEquals(ProtocolVersion.VERSION, hs.version)
        assertEquals(ServerVersion.VERSION, hs.serverVersion)
        // The owner invite must appear in the server's captured start output, and home reports the
        // owner client as an admin.
        assert(TestServer.startOutput.contains(TestServer.ownerInvite.toString()))
        assert(ok { Routes.home.call(owner, EmptyRequest()) }.isAdmin)
    }

    @Test
    fun `sign-up takes an invite once and refuses unknown or expired ones`() {
        val invite = ok { Routes.Auth.Invite.new.call(owner, InviteRequest(false)) }.uuid
        ok { Routes.Auth.signup.call(anon, SignupRequest(invite, "s2-dora", "pw")) }
        // The used invite now gives 401, as does a random UUID that no invite has.
        refused(401, Routes.Auth.signup, anon, SignupRequest(invite, "s2-eve", "pw"))
        refused(401, Routes.Auth.signup, anon, SignupRequest(Uuid.random(), "s2-eve", "pw"))
        val late = ok { Routes.Auth.Invite.new.call(owner, InviteRequest(false)) }.uuid
        // Moves the invite's expiry an hour into the past, so expiry is its only difference from a
        // fresh invite.
        transaction { Invite.findById(late)!!.expires = Clock.System.now() - 1.hours }
        refused(401, Routes.Auth.signup, anon, SignupRequest(late, "s2-eve", "pw"))
    }

    @Test
    fun `login, refresh, logout and logout everywhere`() {
        TestServer.newUser("s2-frank")
        // A wrong password gives 403, unlike the 401 for a spent invite or a spent refresh token.
        refused(403, Routes.Auth.login, anon, LoginRequest("s2-frank", "wrong"))
        val first = ok(TestServer.login("s2-frank"))
        // Refresh rotates the token. The new one differs, and the old one is refused once it has
        // been used.
        val second = ok { Routes.Auth.refresh.call(anon, RefreshRequest(first.refresh)) }
        assertNotEquals(first.refresh, second.refresh)
        refused(401, Routes.Auth.refresh, anon, RefreshRequest(first.refresh))

        val user = TestServer.client(second)
        // Logout with a refresh token revokes that token.
        ok { Routes.Auth.logout.call(user, LogoutRequest(second.refresh)) }
        refused(401, Routes.Auth.refresh, anon, RefreshRequest(second.refresh))

        val third = ok(TestServer.login("s2-frank"))
        // Logout everywhere takes no token and still revokes the refresh token of this login.
        ok { Routes.Auth.logoutEverywhere.call(TestServer.client(third), EmptyRequest()) }
        refused(401, Routes.Auth.refresh, anon, RefreshRequest(third.refresh))
    }
}
