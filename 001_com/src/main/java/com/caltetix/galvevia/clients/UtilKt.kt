package com.caltetix.galvevia.clients

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import kotlin.math.abs
import kotlin.random.Random
import kotlin.random.nextInt
import kotlin.text.HexFormat
import kotlin.text.toHexString
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime

fun <T> MutableState<T>.immutable(): State<T> = this
fun <T> T.ignore() {}

inline fun <R> ViewModel.withScope(crossinline block: suspend () -> R) =
    this.viewModelScope.launch { withContext(Dispatchers.Default) { block() } }

val formatter = LocalDateTime.Format {
    day(padding = Padding.NONE)
    char(' ')
    monthName(MonthNames.ENGLISH_ABBREVIATED)
    char(' ')
    year(Padding.NONE)
    char(' ')
    hour()
    char(':')
    minute()
    char(':')
    second()
}


@OptIn(ExperimentalTime::class)
fun Instant.fmt(): String {
    return  toLocalDateTime(systemTz).format(formatter)
}

@OptIn(ExperimentalTime::class)
val systemTz = TimeZone.currentSystemDefault()
@OptIn(ExperimentalTime::class)
fun Instant.isPast() = this <= Clock.System.now()

fun <T> T.nonEq(other: T): T? = if(this == other) null else this

inline fun <E, T> Either<E, T>.ignoreValue(): Either<E, Unit> = when(this) {
    is Either.Value -> value(Unit)
    is Either.Error -> error(this.errorData)
}

private val HEX_ARRAY = "0123456789abcdef"

fun randomColor() = Color(
    red=Random.nextInt(0..255),
    green=Random.nextInt(0..255),
    blue=Random.nextInt(0..255)
)

/**
 * A factor of 0 keeps the color, 1 gives black; alpha is kept.
 */
fun Color.darken(factor: Float) = this.copy(
    red=this.red * (1.0f - factor),
    green=this.green * (1.0f - factor),
    blue=this.blue * (1.0f - factor)
)

@OptIn(ExperimentalTime::class)
fun dualLerp(min: Instant, max: Instant, low: Float, high: Float): Pair<Instant, Instant> {
    // Nearly equal fractions fall back to the whole range instead of a zero-width one.
    if(max == min || abs(low - high) < 1e-6f) return min to max
    val delta = if(max > min) (max - min) else (min - max)

    // Offsets always start from min, e.g. min 0s, max 100s, low 0.8, high 0.2 give (20s, 80s)
    // after ordering.
    val a = min + (delta * low.toDouble())
    val b = min + (delta * high.toDouble())
    
    return if(a < b) a to b else b to a
}

@OptIn(ExperimentalTime::class)
fun Pair<Instant, Instant>.fmtRange(): String {
    val (a, b) = this
    return "Between ${a.fmt()} and ${b.fmt()}"
}

@OptIn(ExperimentalTime::class)
fun Instant.inRange(range: Pair<Instant, Instant>)
    = range.first <= this && this <= range.second

/**
 * The list must already be sorted by sortBy; a new list is returned and the receiver is never
 * modified.
 */
inline fun <T, X: Comparable<X>> List<T>.insort(elem: T, crossinline sortBy: (T) -> X): List<T> {
    val target = sortBy(elem)
    val index = this.binarySearch { sortBy(it).compareTo(target) }
    // An element with an equal key leaves the list unchanged, so duplicates are dropped.
    if(index >= 0) return this // already exists

    // binarySearch encodes a miss as -(insertion point) - 1, e.g. -3 means index 2.
    val insPoint = -index - 1

    return this.toMutableList().apply {
        add(insPoint, elem)
    }
}

/**
 * Returns the count divided by the sum of reciprocals, e.g. [1, 4] gives 2 / 1.25 = 1.6; an empty
 * list gives NaN and a zero item gives 0.
 */
fun List<Float>.geomean() = (this.size.toFloat().toDouble() / this.fold(0.0) { acc, item -> acc + (1.0 / item) }).toFloat()

// unzip utils
infix fun <T1, T2, T3> Pair<T1, T2>.app(t3: T3) = Triple(first, second, t3)
fun <T1, T2, T3> List<Triple<T1, T2, T3>>.unzip(): Triple<List<T1>, List<T2>, List<T3>> {
    val l1 = ArrayList<T1>(size)
    val l2 = ArrayList<T2>(size)
    val l3 = ArrayList<T3>(size)
    for ((t1, t2, t3) in this) {
        l1.add(t1)
        l2.add(t2)
        l3.add(t3)
    }
    return (l1 to l2) app l3
}

infix fun <T1, T2, T3, T4> Triple<T1, T2, T3>.app(t4: T4) = Tuple4(first, second, third, t4)
fun <T1, T2, T3, T4> List<Tuple4<T1, T2, T3, T4>>.unzip_2(): Tuple4<List<T1>, List<T2>, List<T3>, List<T4>> {
    val l1 = ArrayList<T1>(size)
    val l2 = ArrayList<T2>(size)
    val l3 = ArrayList<T3>(size)
    val l4 = ArrayList<T4>(size)
    for ((t1, t2, t3, t4) in this) {
        l1.add(t1)
        l2.add(t2)
        l3.add(t3)
        l4.add(t4)
    }
    return ((l1 to l2) app l3) app l4
}

fun Color.hexString(): String {
    // Mask off the alpha channel so only the RGB part ends up in the string
    val raw = toArgb() and 0xFFFFFF
    // The Int's hex form always has eight digits, the top two being 00 after the mask; takeLast(6)
    // keeps only RGB.
    val hx = raw.toHexString(HexFormat.UpperCase).takeLast(6)
    return "#${hx}"
}
