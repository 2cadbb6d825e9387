/*
 * Holds the home screen's state as Compose State values: the signed-in user, their own and public
 * projects, needed migrations and, for admins, users and invites. Construction starts a
 * long-running listener and a first refresh. Refresh loads a HomeResponse through the repo and
 * applies it in refreshFrom, which then starts the admin refresh. Stream events patch single
 * entries through the two handlers instead of reloading. Each public action launches a coroutine
 * on Dispatchers.Default in viewModelScope and returns at once.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.Clipboard
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.clients.immutable
import com.caltetix.galvevia.clients.insort
import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.HomeResponse.NeededMigration
import com.caltetix.galvevia.common.HomeResponse.ProjectSummary
import com.caltetix.galvevia.common.InviteListResponse.Invite
import com.caltetix.galvevia.common.Migrate0To1Request.MigrateProject
import com.caltetix.galvevia.common.UserListResponse.UserData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid

/**
 * Each dependency can be passed in; by default both repos are built over the same client given as
 * _client.
 */
class HomeVM(
    private val _client: Client = Client.get(),
    internal val _auth: AuthProvider = AuthProvider.get(),
    internal val _snack: SnackProvider = SnackProvider.get(),
    internal val _repo: IHomeRepo = IHomeRepo.default(_client),
    internal val _sseRepo: ISSERepo = ISSERepo.default(_client),
    ) : ViewModel() {
    /**
     * Stays null until the first home response arrives and again after reset, so Created and
     * Changed events compare owners against null until then.
     */
    private val _username = mutableStateOf<String?>(null)
    internal val _isAdmin = mutableStateOf(false)
    private val _projectLimit = mutableStateOf(0)
    private val _ownProjects = mutableStateOf(listOf<ProjectSummary>())
    private val _publicProjects = mutableStateOf(listOf<ProjectSummary>())
    internal val _users = mutableStateOf(listOf<UserData>())
    internal val _invites = mutableStateOf(listOf<Invite>())
    /**
     * Filled only from a HomeResponse; reset leaves it as it is.
     */
    private val _stepsNeeded = mutableStateOf(listOf<NeededMigration>())

    val username: State<String?> = _username.immutable()
    val isAdmin: State<Boolean> = _isAdmin.immutable()
    val projectLimit: State<Int> = _projectLimit.immutable()
    val ownProjects: State<List<ProjectSummary>> = _ownProjects.immutable()
    val publicProjects: State<List<ProjectSummary>> = _publicProjects.immutable()
    val stepsNeeded: State<List<NeededMigration>> = _stepsNeeded.immutable()
    val invites: State<List<Invite>> = _invites.immutable()
    val users: State<List<UserData>> = _users.immutable()

    /**
     * Set only in init; once reset cancels it, nothing in this class starts it again.
     */
    internal var _listenJob: Job? = null
    /**
     * Tracks only the admin-only coroutine; the base admin refresh is launched untracked, so it is
     * never cancelled here.
     */
    private var _adminJob: Job? = null

    init {
        // The listener runs off the main thread for as long as viewModelScope lives, unless reset
        // cancels it.
        _listenJob = viewModelScope.launch { withContext(Dispatchers.Default) { connectSseAndHandle() } }
        refresh()
    }

    /**
     * Both admin lists are emptied at the start of every refresh, so entries loaded before it
     * can't outlive it.
     */
    internal fun resetAdmin() {
        _users.value = listOf()
        _invites.value = listOf()
    }

    fun reset() {
        // The listener is cancelled before the fields are cleared, so later events from it can't
        // refill the lists.
        _listenJob?.cancel()
        resetAdmin()
        _username.value = null
        _isAdmin.value = false
        _projectLimit.value = 0
        _ownProjects.value = listOf()
        _publicProjects.value = listOf()
    }

    fun refresh() {
        viewModelScope.launch { withContext(Dispatchers.Default) {
            resetAdmin()
            // On an error only a snackbar message is shown; the admin lists stay empty from
            // resetAdmin and the other fields keep their old values.
            when(val home = _repo.getHome()) {
                is Either.Error -> SnackProvider.get().send(home.errorData.msg)
                // Written on the UI thread: written from here while a view was being composed, the
                // new state was sometimes never shown (an empty "Welcome, ").
                is Either.Value -> withContext(Dispatchers.Main) { refreshFrom(home.value) }
            }
        } }
    }

    /**
     * Replaces every field wholesale. _isAdmin must be written before refreshAdmin runs, because
     * refreshAdmin reads it to decide whether to launch the admin-only work.
     */
    internal suspend fun refreshFrom(response: HomeResponse) {
        println("Received home response $response")
        _username.value = response.username
        _isAdmin.value = response.isAdmin
        _projectLimit.value = response.projectLimit
        // Sorting by name sets the order that the event handlers keep, since they insert with name
        // as the key; for example, "beta", "alpha" becomes "alpha", "beta".
        _ownProjects.value = response.ownProjects.sortedBy { it.name }
        _publicProjects.value = response.publicProjects.sortedBy { it.name }
        _stepsNeeded.value = response.neededMigrations
        refreshAdmin()
    }

    fun refreshAdmin() {
        // The extra admin data is fetched only for admins. The base admin refresh runs for
        // everyone.
        // A running admin stream is replaced, so its events are not received twice.
        _adminJob?.cancel()
        // When this user is not an admin, _adminJob keeps the job that was cancelled just above.
        if (_isAdmin.value)
            _adminJob = viewModelScope.launch { withContext(Dispatchers.Default) { refreshAdminExtra() } }

        viewModelScope.launch { withContext(Dispatchers.Default) { refreshAdminBase() } }
    }

    internal fun homeEventHandler(event: HomeEvent) {
        when (event) {
            is HomeEvent.Created -> {
                // A public project owned by the current user goes into both lists.
                if (event.summary.owner.name == username.value)
                    _ownProjects.value = _ownProjects.value.insort(event.summary) { it.name }
                if (event.summary.isPublic)
                    _publicProjects.value = _publicProjects.value.insort(event.summary) { it.name }
            }
            is HomeEvent.Deleted -> {
                // Removes the id from both lists; an id that neither list holds leaves them
                // unchanged.
                listOf(_ownProjects, _publicProjects).forEach {
                    it.value = it.value.filter { p -> p.id != event.id }
                }
            }
            is HomeEvent.Changed -> {
                // Each list takes the project back only where Created would put it: the own list
                // when the current user owns it, the public list when it is public.
                listOf(_ownProjects to (event.summary.owner.name == username.value), _publicProjects to event.summary.isPublic).forEach { (list, belongs) ->
                    val rest = list.value.filter { p -> p.id != event.summary.id }
                    // For example, when an owner makes a project private, their own list gets the
                    // new copy and the public list only loses the old one.
                    list.value = if (belongs) rest.insort(event.summary) { p -> p.name } else rest
                }
            }
        }
    }

    internal fun adminEventHandler(event: AdminEvent) {
        when (event) {
            is AdminEvent.NewInvite -> {
                // Invites are appended in arrival order, not sorted. The list reloaded after this
                // window's own new invite may already hold it.
                if (_invites.value.none { it.code == event.invite.code }) _invites.value += event.invite
            }
            is AdminEvent.InviteDeleted -> {
                _invites.value = _invites.value.filter { it.code != event.id }
            }
            is AdminEvent.NewUser -> {
                _users.value = _users.value.insort(event.user) { it.name }
            }
            is AdminEvent.UserChanged -> {
                // The old entry is dropped by id before the new one is inserted, so a renamed user
                // moves to the place its new name sorts to.
                _users.value = _users.value.filter { it.id != event.user.id }.insort(event.user) { it.name }
            }
            is AdminEvent.UserDeleted -> {
                // An id that is not in the list leaves it unchanged.
                _users.value = _users.value.filter { it.id != event.id }
            }
        }
    }

    fun mkInvite(clipboard: Clipboard, asAdmin: Boolean) {
        // The view model itself is passed to inviteBody along with the clipboard the caller
        // provides.
        viewModelScope.launch { withContext(Dispatchers.Default) { inviteBody(this@HomeVM, asAdmin, clipboard) } }
    }

    fun deleteInvite(id: Uuid) {
        viewModelScope.launch { withContext(Dispatchers.Default) { deleteInviteScope(id) } }
    }

    fun deleteUser(id: Uuid) {
        viewModelScope.launch { withContext(Dispatchers.Default) { deleteUserScope(id) } }
    }

    /**
     * isAdmin and projectLimit are passed on to updateUserWork unchanged, nulls included.
     */
    fun updateUser(id: Uuid, isAdmin: Boolean?, projectLimit: Int?) {
        viewModelScope.launch { withContext(Dispatchers.Default) { updateUserWork(id, isAdmin, projectLimit) } }
    }

    fun logout(everywhere: Boolean) {
        // The view model is handed to logoutBody together with the everywhere flag.
        viewModelScope.launch { withContext(Dispatchers.Default) { logoutBody(this@HomeVM, everywhere) } }
    }

    fun mkProject(name: String, isPublic: Boolean) {
        viewModelScope.launch { withContext(Dispatchers.Default) { mkProjectBody(name, isPublic) } }
    }

    /**
     * A successful migration returns a full HomeResponse. It is applied through refreshFrom, the
     * same path refresh uses, so the admin refresh runs again as well.
     */
    fun migrate(v0to1: List<MigrateProject>) {
        viewModelScope.launch { withContext(Dispatchers.Default) {
            when (val res = _repo.migrate0To1(v0to1)) {
                is Either.Error -> SnackProvider.get().send(res.errorData.msg)
                is Either.Value -> refreshFrom(res.value)
            }
        } }
    }
}
