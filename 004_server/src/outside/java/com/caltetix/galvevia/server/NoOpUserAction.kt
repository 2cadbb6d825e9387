/*
 * Takes a user and a Unit action, does nothing with either and returns Unit.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User

class NoOpUserAction {
    suspend operator fun invoke(user: User, action: Unit) { }
}
