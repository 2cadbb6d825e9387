/*
 * Checks the invite and user admin routes as the owner, as users created as admins, and as plain
 * users. refused asserts that a route call fails with the given HTTP status. Each test uses its
 * own user names, because userId looks an account up by name in the owner's user list.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.server.TestServer.owner
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** S3: invites and users, as the owner, as a plain admin, and refused to a plain user. */
class AdminJobsTest {
    /**
     * single throws unless exactly one listed user has this name.
     */
    private fun userId(name: String) = ok { Routes.Auth.User.list.call(owner, EmptyRequest()) }.users.single { it.name == name }.id

    @Test
    fun `invites are created, listed and deleted, admin invites only by the owner`() {
        val admin = TestServer.newUser("s3-admin", asAdmin = true)
        // The admin asks for an admin invite, yet the listing shows asAdmin false, so this admin's
        // request doesn't yield an admin invite.
        val byAdmin = ok { Routes.Auth.Invite.new.call(admin, InviteRequest(true)) }.uuid
        val listed = ok { Routes.Auth.Invite.list.call(admin, EmptyRequest()) }.uuids.single { it.code == byAdmin }
        assertFalse(listed.asAdmin)
        ok { Routes.Auth.Invite.delete.call(admin, byAdmin) }
        // Checked through the owner's list, so the deletion is seen from another account as well.
        assert(ok { Routes.Auth.Invite.list.call(owner, EmptyRequest()) }.uuids.none { it.code == byAdmin })
    }

    @Test
    fun `users are listed, updated and deleted, but not the owner`() {
        val admin = TestServer.newUser("s3-admin2", asAdmin = true)
        TestServer.newUser("s3-gina")
        val gina = userId("s3-gina")
        // A plain admin may change a project limit but gets 403 on granting admin, which the owner
        // then does.
        ok { Routes.Auth.User.update.call(admin, gina to UserUpdateRequest(projectLimit = 5)) }
        refused(403, Routes.Auth.User.update, admin, gina to UserUpdateRequest(isAdmin = true))
        ok { Routes.Auth.User.update.call(owner, gina to UserUpdateRequest(isAdmin = true)) }
        val data = ok { Routes.Auth.User.list.call(admin, EmptyRequest()) }.users.single { it.id == gina }
        // Both updates hold: the limit set by the admin and the admin flag set by the owner.
        assertEquals(5 to true, data.projectLimit to data.isAdmin)

        refused(403, Routes.Auth.User.delete, admin, userId("owner"))
        // Once this user has been made an admin, a plain admin can no longer delete them, while
        // the owner can.
        refused(403, Routes.Auth.User.delete, admin, gina)
        ok { Routes.Auth.User.delete.call(owner, gina) }
        assert(ok { Routes.Auth.User.list.call(owner, EmptyRequest()) }.users.none { it.id == gina })
    }

    @Test
    fun `a plain user gets 403 on every admin route`() {
        val plain = TestServer.newUser("s3-hal")
        // A real user id is passed, so the user routes' refusals can't come from an unknown
        // target.
        val id = userId("s3-hal")
        refused(403, Routes.Auth.Invite.new, plain, InviteRequest(false))
        refused(403, Routes.Auth.Invite.list, plain, EmptyRequest())
        refused(403, Routes.Auth.Invite.delete, plain, id)
        refused(403, Routes.Auth.User.list, plain, EmptyRequest())
        refused(403, Routes.Auth.User.update, plain, id to UserUpdateRequest(projectLimit = 9))
        refused(403, Routes.Auth.User.delete, plain, id)
    }
}
