/*
 * Wraps the server's home, session, invite, user-admin, project and migration routes so that each
 * call returns an Either holding either an ErrorResponse or a result. The interface fixes the set
 * of operations, and the nested Default implementation forwards every one of them to a single
 * Client through callRoute, pairing a route from Routes with its request body. Calls that only
 * report success or failure drop the server's reply body and return Unit. Calls that read data
 * return the decoded response unchanged. Default keeps no state besides the client, so its methods
 * need no particular call order.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.InviteListResponse
import com.caltetix.galvevia.common.InviteRequest
import com.caltetix.galvevia.common.LogoutRequest
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.UserListResponse
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.common.UuidResponse
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import kotlin.uuid.Uuid

interface IHomeRepo {
    suspend fun getHome(): Either<ErrorResponse, HomeResponse>

    suspend fun logout(refresh: Uuid): Either<ErrorResponse, Unit>
    suspend fun logoutEverywhere(): Either<ErrorResponse, Unit>

    suspend fun inviteList(): Either<ErrorResponse, InviteListResponse>
    suspend fun newInvite(isAdmin: Boolean): Either<ErrorResponse, UuidResponse>
    suspend fun deleteInvite(id: Uuid): Either<ErrorResponse, Unit>

    suspend fun userList(): Either<ErrorResponse, UserListResponse>
    /**
     * Both optional fields default to null, so a caller can pass only the one it changes. The
     * nulls are passed on as they are inside UserUpdateRequest.
     */
    suspend fun updateUser(id: Uuid, isAdmin: Boolean? = null, projectLimit: Int? = null): Either<ErrorResponse, Unit>
    suspend fun deleteUser(id: Uuid): Either<ErrorResponse, Unit>

    suspend fun newProject(name: String, isPublic: Boolean): Either<ErrorResponse, Unit>

    suspend fun migrate0To1(conversions: List<Migrate0To1Request.MigrateProject>): Either<ErrorResponse, HomeResponse>

    companion object {
        // The factory's declared return type is the concrete Default rather than IHomeRepo, so
        // callers keep access to the implementation type.
        fun default(client: Client): Default = Default(client)

        class Default(private val _client: Client) : IHomeRepo {
            override suspend fun getHome(): Either<ErrorResponse, HomeResponse> =
                _client.callRoute(Routes.home, EmptyRequest())

            // The route's success type differs from Unit, so the result is rebuilt rather than
            // returned directly. A success becomes value(Unit), discarding the reply, and a
            // failure is re-wrapped with error() around the same errorData. The same pattern
            // recurs in the other Unit-returning methods below.
            override suspend fun logout(refresh: Uuid): Either<ErrorResponse, Unit> =
                when (val res = _client.callRoute(Routes.Auth.logout, LogoutRequest(refresh))) {
                    is Either.Value -> value(Unit)
                    is Either.Error -> error(res.errorData)
                }

            override suspend fun logoutEverywhere(): Either<ErrorResponse, Unit> =
                when (val res = _client.callRoute(Routes.Auth.logoutEverywhere, EmptyRequest())) {
                    is Either.Value -> value(Unit)
                    is Either.Error -> error(res.errorData)
                }

            override suspend fun inviteList(): Either<ErrorResponse, InviteListResponse> =
                _client.callRoute(Routes.Auth.Invite.list, EmptyRequest())

            override suspend fun newInvite(isAdmin: Boolean): Either<ErrorResponse, UuidResponse> =
                _client.callRoute(Routes.Auth.Invite.new, InviteRequest(isAdmin))

            // The bare Uuid is the whole request body here, with no wrapper object, just as in
            // deleteUser.
            override suspend fun deleteInvite(id: Uuid): Either<ErrorResponse, Unit> =
                when (val res = _client.callRoute(Routes.Auth.Invite.delete, id)) {
                    is Either.Value -> value(Unit)
                    is Either.Error -> error(res.errorData)
                }

            override suspend fun userList(): Either<ErrorResponse, UserListResponse> =
                _client.callRoute(Routes.Auth.User.list, EmptyRequest())

            // The id and the update body travel together as a Pair. UserUpdateRequest takes
            // projectLimit before isAdmin, the reverse of this method's parameter order.
            override suspend fun updateUser(id: Uuid, isAdmin: Boolean?, projectLimit: Int?): Either<ErrorResponse, Unit> =
                when (val res = _client.callRoute(Routes.Auth.User.update, id to UserUpdateRequest(projectLimit, isAdmin))) {
                    is Either.Value -> value(Unit)
                    is Either.Error -> error(res.errorData)
                }

            override suspend fun deleteUser(id: Uuid): Either<ErrorResponse, Unit> =
                when (val res = _client.callRoute(Routes.Auth.User.delete, id)) {
                    is Either.Value -> value(Unit)
                    is Either.Error -> error(res.errorData)
                }

            override suspend fun newProject(
                name: String,
                isPublic: Boolean
            ): Either<ErrorResponse, Unit> =
                when (val res = _client.callRoute(Routes.Project.new, ProjectRequest(name, isPublic))) {
                    is Either.Value -> value(Unit)
                    is Either.Error -> error(res.errorData)
                }

            // The conversions list is wrapped in one Migrate0To1Request and sent even when empty.
            // The server's HomeResponse is returned directly, so the caller gets the home data in
            // the same round trip.
            override suspend fun migrate0To1(conversions: List<Migrate0To1Request.MigrateProject>): Either<ErrorResponse, HomeResponse> =
                _client.callRoute(Routes.migrate0To1, Migrate0To1Request(conversions))

        }
    }
}
