/*
 * Runs the command-line authentication flows: choosing a server, checking its protocol version
 * with a handshake, logging in or signing up, then fetching and printing the home view. Every step
 * goes through the shared Client object, which holds the selected server and receives the login
 * result. Server selection must come first: loginPrompt and tryRegister both begin with
 * serverPrompt. Each step returns an Either, and the steps are chained with bind, so an error
 * skips the remaining calls and reaches the final when.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.common.ProtocolVersion
import com.caltetix.galvevia.common.Routes
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.common.bind
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import kotlin.system.exitProcess
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking

object AuthHandlers {
    /**
     * Checks that the server protocol version matches what we expect, and clears
     * currently selected server if not.
     */
    suspend fun checkServer(): Either<ErrorResponse, Unit> {
        val resp = Client.callRoute(Routes.handshake, EmptyRequest())

        when (resp) {
            is Either.Value -> {
                val handshake = resp.value
                // Only an exact match passes, so an older or a newer server version both clear the
                // selection and produce an error.
                if (handshake.version != ProtocolVersion.VERSION) {
                    // This is read before onClearServer runs, so the message can still name the
                    // rejected server.
                    val name = Client.server ?: "<unknown server ULR>"
                    Client.onClearServer()

                    return error(ErrorResponse("Cannot use $name: protocol version mismatch (server: ${handshake.version}, expected: ${ProtocolVersion.VERSION})"))
                }
                return value(Unit)
            }

            is Either.Error -> {
                // A failed handshake call is passed on unchanged, and the selected server is left
                // as it is.
                return error(resp.errorData)
            }
        }
    }

    /**
     * Makes user choose server, performing necessary handshakes if needed
     */
    fun serverPrompt(server: String?): Either<ErrorResponse, Unit> {
        // The identity lambda keeps the entered text as the server value without converting it.
        val useServer = maybePrompt(server, "server") { it }
        // The server is selected before the handshake, and checkServer clears it again if the
        // versions do not match.
        Client.onSelectServer(useServer)

        return runBlocking {
            checkServer()
                .bind {
                    Client.onSelectServer(useServer)
                    value(Unit)
                }
        }
    }

    /**
     * helper which runs the 'login prompt' with a pre-selected server and username if applicable
     */
    fun loginPrompt(server: String?, user: String?, pass: String?): Either<ErrorResponse, Unit> {
        return runBlocking {
            serverPrompt(server)
                .bind {
                    val useUser = maybePrompt(user, "username") { it }
                    val usePassword = maybePrompt(pass, "password", true) { it }

                    val resp = Client.callRoute(Routes.Auth.login, LoginRequest(useUser, usePassword))
                    // A successful login response is handed to Client.onLogin, and the result is
                    // reduced to Unit so it matches the declared return type.
                    resp.bind { Client.onLogin(it); value(Unit) }
                }
        }
    }

    private fun fmtHome(home: HomeResponse) {
        println("Logged in as ${home.username}${if (home.isAdmin) " (admin)" else ""}.")
        // A limit of -1 is shown as infinity. For example, 2 own projects with a limit of 5 print
        // "(2/5)".
        println("Your projects (${home.ownProjects.size}/${if (home.projectLimit == -1) "∞" else home.projectLimit}):")
        for (p in home.ownProjects) {
            println("  [${p.id}] ${p.name} (${if (p.isPublic) "public" else "private"} project)")
        }
        if (home.publicProjects.isNotEmpty()) {
            println("\nPublicly accessible projects:")
            for (p in home.publicProjects) {
                println("  [${p.id}] ${p.name} by ${p.owner.name}")
            }
        } else {
            println("\nNo publicly accessible projects.")
        }
    }

    /**
     * login, then home
     */
    fun tryLogin(server: String?, user: String?, pass: String?) {
        runBlocking {
            loginPrompt(server, user, pass)
                .bind { Client.callRoute(Routes.home, EmptyRequest()) }
                .let { when (it) {
                    is Either.Error -> {
                        System.err.println("Failed to log in: ${it.errorData.msg}")
                        // exitProcess does not return, so each branch ends the program: -1 on any
                        // failure in the chain, 0 after printing home.
                        exitProcess(-1)
                    }
                    is Either.Value -> {
                        fmtHome(it.value)
                        exitProcess(0)
                    }
                } }
        }
    }

    /**
     * signup, call home
     */
    fun tryRegister(server: String?, invite: Uuid?, user: String?, pass: String?) {
        runBlocking {
            serverPrompt(server)
                .bind {
                    val useInvite = maybePrompt(invite, "invite code") {
                        // parseOrNull gives null for text that is not a UUID, and that case ends
                        // the process instead of sending a signup request.
                        Uuid.parseOrNull(it) ?: run {
                            System.err.println("Invalid invite code format (should be UUID format).")
                            exitProcess(-1)
                        }
                    }
                    val useUser = maybePrompt(user, "username") { it }
                    val usePassword = maybePrompt(pass, "password", true) { it }

                    Client.callRoute(Routes.Auth.signup, SignupRequest(useInvite, useUser, usePassword))
                }
                .bind { System.err.println("Account created. Loading home...");
                    // The signup response is passed to onLogin in the same way as a login
                    // response, before home is requested.
                    Client.onLogin(it);
                    Client.callRoute(Routes.home, EmptyRequest())
                }
                .let { when (it) {
                    is Either.Error -> {
                        // Unlike tryLogin, this only prints the error and returns, without calling
                        // exitProcess.
                        System.err.println("Registration pipeline failed: ${it.errorData.msg}")
                    }
                    is Either.Value -> {
                        fmtHome(it.value)
                    }
                } }
        }
    }
}
