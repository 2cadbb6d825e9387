/*
 * Holds the screen state of one project: its name, owner, visibility, versions keyed by id,
 * benchmarks kept sorted by name with their entries sorted by timestamp, and the sets of input and
 * hardware strings seen so far. Construction launches connectSseScope into _job and then starts a
 * refresh. Each ProjectEvent passed to handleProjectEvent replaces the affected state value with a
 * new list, map or set instead of mutating it, so Compose readers see the change. User actions
 * each launch a coroutine on viewModelScope that hands off to a task class or a scope function.
 * The monitor keeps its own job, and a null message list means the monitor is closed.
 */
package com.caltetix.galvevia.clients.data

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltetix.galvevia.clients.AuthProvider
import com.caltetix.galvevia.clients.Client
import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.clients.hexString
import com.caltetix.galvevia.clients.immutable
import com.caltetix.galvevia.common.BenchmarkResponse
import com.caltetix.galvevia.common.EntryResponse
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.common.TimeUnit
import com.caltetix.galvevia.common.VersionResponse
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * _forceBack is called only from back(), after the connection job is cancelled.
 */
class ProjectVM(
    internal val _id: Uuid,
    private val _auth: AuthProvider = AuthProvider.get(),
    private val _snack: SnackProvider = SnackProvider.get(),
    private val _client: Client = Client.get(),
    internal val _repo: IProjectRepo = IProjectRepo.default(_client, _id),
    internal val _sseRepo: ISSERepo = ISSERepo.default(_client),
    private val _forceBack: () -> Unit
): ViewModel() {
    /**
     * uiColor is computed from colorStr when the object is built, and it takes part in equals and
     * copy like any other constructor property.
     */
    data class Version(
        val id: Uuid,
        val name: String,
        val colorStr: String,
        val meta: String,
        val uiColor: Color = parseColor(colorStr)
    ) {
        companion object {
            /**
             * Lazy, so SnackProvider.get() is first called only when a bad color has to be
             * reported.
             */
            private val _snack by lazy { SnackProvider.get() }
            private val _errColor = Color(252, 20, 182)

            /**
             * Used as the label for entries whose versionId is not in the version map. uiColor is
             * passed explicitly, so parseColor never runs for it and no snack is sent.
             */
            val invalid = Version(
                id = Uuid.fromLongs(0, 0),
                name = "<invalid>",
                colorStr = _errColor.hexString(),
                meta = "",
                uiColor = _errColor
            )

            /**
             * Runs on every failed parse, so each Version built from a bad string sends one snack
             * message.
             */
            private fun errorColor(str: String): Color {
                _snack.send("Project uses invalid color: $str")
                return _errColor
            }

            // Expects "#RRGGBB"; anything else is reported and mapped to the error color
            private fun parseColor(str: String): Color {
                // Only the first seven characters are read, so anything after "#RRGGBB" is
                // ignored. For example, "#ff8000" gives r=255, g=128, b=0.
                if (str.length < 7 || str[0] != '#') return errorColor(str)

                val numr = str.substring(1, 3).toIntOrNull(16) ?: return errorColor(str)
                val numg = str.substring(3, 5).toIntOrNull(16) ?: return errorColor(str)
                val numb = str.substring(5, 7).toIntOrNull(16) ?: return errorColor(str)
                return Color(numr, numg, numb)
            }

            /**
             * uiColor is left to its default, so the color string is parsed here and reported if
             * it is bad.
             */
            fun fromResponse(it: VersionResponse): Version {
                return Version(
                    id = it.id,
                    name = it.name,
                    colorStr = it.color,
                    meta = it.meta
                )
            }
        }
    }

    data class Entry(
        val id: Uuid,
        val label: Version,
        val timeStamp: Instant,
        val warmups: List<Float>,
        val measurements: List<Float>,
        val nativeUnit: TimeUnit,
        val input: String,
        val hardware: String
    ) {
        companion object {
            /**
             * The entry's input and hardware strings go out through the callbacks so the caller
             * can collect them. A versionId missing from the map gives Version.invalid.
             */
            inline fun fromResponse(it: EntryResponse, map: Map<Uuid, Version>, addInput: (String) -> Unit, addHardware: (String) -> Unit): Entry {
                val entry =  Entry(
                    id = it.id,
                    label = map[it.versionId] ?: Version.invalid,
                    timeStamp = it.timestamp,
                    warmups = it.warmups,
                    measurements = it.measurements,
                    nativeUnit = it.unit,
                    input = it.input,
                    hardware = it.hardware
                )

                addInput(entry.input)
                addHardware(entry.hardware)

                return entry
            }
        }
    }

    data class Benchmark(
        val id: Uuid,
        val name: String,
        val entries: List<Entry>
    ) {
        // Inserts the entry keeping the list sorted by timestamp; an entry with an existing timestamp is dropped
        fun add(entry: Entry): Benchmark {
            // The binary search requires entries already sorted by timeStamp. For example, with
            // entries at t1 and t3, adding t2 gives idx = -2, so the entry is inserted at index 1.
            val idx = entries.binarySearchBy(entry.timeStamp) { it.timeStamp }
            val lst = if (idx >= 0) entries else entries.toMutableList().apply { add(-idx-1, entry) }

            return this.copy(entries = lst)
        }

        /**
         * Drops every entry with that id. An unknown id gives a copy with the same entries.
         */
        fun remove(entry: Uuid): Benchmark {
            return this.copy(entries = entries.filter { it.id != entry })
        }

        companion object {
            /**
             * Entries keep the order of the response, and every entry reports its input and
             * hardware through the callbacks.
             */
            inline fun fromResponse(it: BenchmarkResponse, map: Map<Uuid, Version>, addInput: (String) -> Unit, addHardware: (String) -> Unit): Benchmark {
                return Benchmark(
                    id = it.id,
                    name = it.name,
                    entries = it.entries.map { er -> Entry.fromResponse(er, map, addInput, addHardware) }
                )
            }
        }
    }

    /**
     * Each state value comes in a pair: an internal mutable holder written by this class and its
     * task and scope helpers, and a read-only view for the UI.
     */
    internal val _name = mutableStateOf<String?>(null)
    val name = _name.immutable()
    internal val _owner = mutableStateOf<String?>(null)
    val owner = _owner.immutable()
    internal val _public = mutableStateOf(false)
    val `public` = _public.immutable()
    internal val _editable = mutableStateOf(false)
    val editable = _editable.immutable()
    internal val _labels = mutableStateOf<Map<Uuid, Version>>(emptyMap())
    val versions = _labels.immutable()
    internal val _benchmarks = mutableStateOf<List<Benchmark>>(emptyList())
    val benchmarks = _benchmarks.immutable()
    /**
     * Index into _benchmarks, not an id. It stays 0 when the list is empty.
     */
    internal val _currentBenchmark = mutableStateOf(0)
    val currentBenchmark = _currentBenchmark.immutable()
    internal val _inputs = mutableStateOf<Set<String>>(emptySet())
    val inputs = _inputs.immutable()
    internal val _hardware = mutableStateOf<Set<String>>(emptySet())
    val hardware = _hardware.immutable()
    /**
     * Kept so back() can cancel the connection coroutine.
     */
    internal var _job: Job? = null

    init {
        // The connection job is launched before the first refresh.
        _job = viewModelScope.launch { connectSseScope() }

        refresh()
    }

    fun refresh() {
        viewModelScope.launch { refreshScope() }
    }

    internal fun handleProjectEvent(event: ProjectEvent) {
        when (event) {
            is ProjectEvent.NewBenchmark -> {
                val lst = _benchmarks.value

                // Sets ignore duplicates, so a repeated input or hardware string changes nothing.
                val bm = Benchmark.fromResponse(event.benchmark, _labels.value, { _inputs.value = _inputs.value + it }, { _hardware.value = _hardware.value + it })
                // The list must be sorted by name for this search. A benchmark whose name already
                // exists is dropped. For example, with names [a, c], selection 1 (c) and new
                // benchmark b: idx = -2, so ins = 1 ≤ 1 and the selection moves to 2, still on c.
                // The size check keeps the selection at 0 when the old list was empty.
                val idx = lst.binarySearchBy(bm.name) { it.name }
                val (list, ins) = if (idx >= 0) lst to null
                                  else { val i = -idx-1; lst.toMutableList().apply { add(i, bm) } to i }

                // keep the selection on the same benchmark when inserting at or before it
                if (ins != null && ins <= _currentBenchmark.value && _currentBenchmark.value < lst.size) _currentBenchmark.value += 1
                _benchmarks.value = list
            }

            is ProjectEvent.BenchmarkDeleted -> {
                // Adjusts the selection before filtering, while idx still refers to the old list;
                // deleting the selected benchmark resets the selection to the first. An id not in
                // the list (-1) leaves the selection as it is.
                val idx = _benchmarks.value.indexOfFirst { it.id == event.id }
                if (idx == _currentBenchmark.value) {
                    _currentBenchmark.value = 0
                } else if (idx in 0..<_currentBenchmark.value) {
                    _currentBenchmark.value -= 1
                }

                _benchmarks.value = _benchmarks.value.filter { it.id != event.id }
            }

            is ProjectEvent.BenchmarkChanged -> {
                val lst = _benchmarks.value

                val idx = lst.indexOfFirst { it.id == event.benchmark.id }
                // Only the name comes from the event. The entries stay as they are, and an unknown
                // id is ignored.
                if (idx != -1) _benchmarks.value = lst.toMutableList().apply { this[idx] = this[idx].copy(name = event.benchmark.name) }
            }

            is ProjectEvent.Updated -> {
                // The owner is stored by name only.
                _name.value = event.changes.name
                _owner.value = event.changes.owner.name
                _public.value = event.changes.isPublic
            }

            is ProjectEvent.Deleted     -> back()

            // versions
            is ProjectEvent.NewVersion -> {
                // Adds or replaces the version under its id. Entries that already hold this id are
                // not relabeled here.
                _labels.value += event.label.id to Version.fromResponse(event.label)
            }

            is ProjectEvent.VersionChanged -> {
                // Entries hold copies of Version rather than ids, so each matching entry in every
                // benchmark is rebuilt with the new version as well as the map.
                val updVersion = Version.fromResponse(event.label)
                _labels.value += event.label.id to updVersion
                _benchmarks.value = _benchmarks.value.map { b -> b.copy(
                    entries = b.entries.map { e -> if (e.label.id == event.label.id) e.copy(label = updVersion) else e }
                ) }
            }

            is ProjectEvent.VersionDeleted -> {
                // Removing a version also removes every entry labeled with it, in every benchmark.
                _labels.value = _labels.value.filter { it.value.id != event.id }
                _benchmarks.value = _benchmarks.value.map { b -> b.copy(entries = b.entries.filter { e -> e.label.id != event.id }) }
            }

            // entries
            is ProjectEvent.NewEntry -> {
                val lst = _benchmarks.value
                // An entry for a benchmark that is not loaded is ignored.
                val idx = lst.indexOfFirst { it.id == event.entry.benchmarkId }
                if (idx != -1) {
                    _benchmarks.value = lst.toMutableList().apply {
                        val bench = get(idx)
                        // The input and hardware strings are recorded even when add() then drops
                        // the entry for having a duplicate timestamp.
                        val new   = Entry.fromResponse(
                            it = event.entry,
                            map = _labels.value,
                            addInput = { _inputs.value += it },
                            addHardware = { _hardware.value += it }
                        )

                        set(idx, bench.add(new))
                    }
                }
            }

            is ProjectEvent.EntryDeleted -> {
                val lst = _benchmarks.value
                // Unknown benchmark ids are ignored, and remove() ignores unknown entry ids.
                val idx = lst.indexOfFirst { it.id == event.benchmarkId }
                if (idx != -1) {
                    _benchmarks.value = lst.toMutableList().apply {
                        this[idx] = this[idx].remove(event.id)
                    }
                }
            }
        }
    }

    /**
     * Null arguments are passed through to updateScope unchanged.
     */
    fun update(name: String?, isPublic: Boolean?) {
        viewModelScope.launch { updateScope(name, isPublic) }
    }

    fun delete() {
        viewModelScope.launch { DeleteProjectTask(this@ProjectVM).run() }
    }

    fun back() {
        // The ProjectEvent.Deleted branch also comes here, so the connection is stopped before
        // navigation is forced.
        _job?.cancel()
        _forceBack()
    }

    fun mkLabel(name: String, color: Color, meta: String) {
        viewModelScope.launch { CreateVersionTask(this@ProjectVM, name, color, meta).run() }
    }

    fun updateLabel(id: Uuid, name: String?, color: Color?, meta: String?) {
        viewModelScope.launch { UpdateVersionTask(this@ProjectVM, id, name, color, meta).run() }
    }

    fun deleteVersion(id: Uuid) {
        viewModelScope.launch { deleteVersionScope(id) }
    }

    fun mkBenchmark(name: String) {
        viewModelScope.launch { mkBenchmarkWithScope(name) }
    }

    fun updateBenchmark(id: Uuid, name: String?) {
        viewModelScope.launch { updateBenchmarkWithScope(id, name) }
    }

    fun deleteBenchmark(id: Uuid) {
        viewModelScope.launch { deleteBenchmarkScope(id) }
    }

    fun mkEntry(label: Version, warmups: List<Float>, measurements: List<Float>, unit: TimeUnit, input: String, hardware: String) {
        // Unlike the other actions, the entry body runs on Dispatchers.Default.
        viewModelScope.launch { withContext(Dispatchers.Default) { mkEntryWithScopeBody(label, warmups, measurements, unit, input, hardware) } }
    }

    fun deleteEntry(id: Uuid) {
        viewModelScope.launch { deleteEntryScope(id) }
    }

    fun previousBenchmark() {
        // Clamped to the range 0 to size-1. On an empty list, min gives -1 and max lifts it to 0.
        // For example, at index 0, previous stays at 0.
        _currentBenchmark.value = max(0, min(_currentBenchmark.value - 1, _benchmarks.value.size - 1))
    }

    fun nextBenchmark() {
        // For example, with 3 benchmarks at index 2, min(3, 2) keeps the selection at 2.
        _currentBenchmark.value = max(0, min(_currentBenchmark.value + 1, _benchmarks.value.size - 1))
    }

    fun selectBenchmark(id: Uuid) {
        val idx = _benchmarks.value.indexOfFirst { it.id == id }
        // An unknown id gives -1, which falls back to the first benchmark.
        _currentBenchmark.value = max(idx, 0)
    }

    /**
     * Null means the monitor is closed. An empty list means it is open with no messages yet.
     */
    internal val _monitorMessages = mutableStateOf<List<ServerMonitorEvent.ITextEvent>?>(null)
    val monitorMessages = _monitorMessages.immutable()
    private var _monitorJob: Job? = null

    fun openMonitor() {
        // A second call while the monitor is open does nothing, so only one monitor job runs.
        if (_monitorJob != null) return
        _monitorMessages.value = emptyList()

        _monitorJob = viewModelScope.launch { OpenMonitorScope(this@ProjectVM).openMonitor() }
    }

    fun closeMonitor() {
        _monitorJob?.cancel()
        _monitorJob = null
        // Resetting to null marks the monitor closed, so openMonitor can start a new job.
        _monitorMessages.value = null
    }

    /**
     * Returns the launched Job to the caller.
     */
    fun clearMonitor() = viewModelScope.launch { clearMonitorScope() }

    fun triggerCsvDownload() = viewModelScope.launch { triggerCsvDownloadWithScope() }
}
