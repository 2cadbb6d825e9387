/*
 * Shared helpers for the Compose clients: formatting and range arithmetic on kotlin.time instants,
 * list edits that return a list rather than changing the receiver, tuple building and unzipping,
 * color tweaks, a monospaced text style, and launching ViewModel work on a background dispatcher.
 * The list helpers give back either the receiver itself or a fresh copy. Instant formatting always
 * goes through the system time zone held in systemTz.
 */
package com.caltetix.galvevia.clients

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value

import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt
import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime

import org.jetbrains.compose.resources.Font

import galvevia.clients.compose.generated.resources.JetBrainsMono_Bold
import galvevia.clients.compose.generated.resources.JetBrainsMono_BoldItalic
import galvevia.clients.compose.generated.resources.JetBrainsMono_Italic
import galvevia.clients.compose.generated.resources.JetBrainsMono_Regular
import galvevia.clients.compose.generated.resources.Res

/**
 * Only an upcast to the read-only type; it is the same object, so holders of the MutableState can
 * still change it.
 */
fun <T> MutableState<T>.immutable(): State<T> = this

fun <T> T.ignore() {}

/**
 * Day and year are printed without padding, the month as an English abbreviation, and hour, minute
 * and second with the builder's default zero padding.
 */
val formatter: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
    val noPad = Padding.NONE
    day(noPad)
    char(' ')
    monthName(MonthNames.ENGLISH_ABBREVIATED)
    char(' ')
    year(noPad)
    char(' ')
    hour()
    char(':')
    minute()
    char(':')
    second()
}

fun Instant.fmt(): String = toLocalDateTime(systemTz).format(formatter)

val systemTz = TimeZone.currentSystemDefault()

private const val HEX_ARRAY = "0123456789abcdef"

/**
 * The current instant itself counts as past, because the comparison is less-or-equal.
 */
fun Instant.isPast(): Boolean = this <= Clock.System.now()

/**
 * For example, 3.nonEq(3) is null and 3.nonEq(4) is 3.
 */
fun <T> T.nonEq(other: T): T? = if(this == other) null else this

// Keeps an error as is, drops the value of a success
inline fun <E, T> Either<E, T>.ignoreValue(): Either<E, Unit> = when(this) {
    is Either.Error -> error(errorData)
    is Either.Value -> value(Unit)
}

@OptIn(ExperimentalStdlibApi::class)
fun Color.hexString(): String {
    // The mask drops the alpha byte, and takeLast(6) keeps only the RGB digits of the eight-digit
    // hex string. Opaque red 0xFFFF0000 becomes "00FF0000" and then "#FF0000".
    val i = toArgb() and 0xFFFFFF
    return "#" + i.toHexString(HexFormat.UpperCase).takeLast(6)
}

/**
 * Both ends of each range are included, and alpha stays opaque.
 */
fun randomColor(): Color = Color(Random.nextInt(0..255), Random.nextInt(0..255), Random.nextInt(0..255))

fun Color.darken(factor: Float): Color {
    // A factor of 0.25 scales every channel to 75 percent; alpha is kept.
    val newFactor = 1f - factor
    return copy(red = red * newFactor, green = green * newFactor, blue = blue * newFactor)
}

/**
 * Maps the fractions low and high onto the span starting at min. With min at 0 s, max at 100 s,
 * low 0.2 and high 0.5, it yields 20 s and 50 s. Equal bounds or nearly equal fractions return min
 * to max unchanged.
 */
fun dualLerp(min: Instant, max: Instant, low: Float, high: Float): Pair<Instant, Instant> {
    if(max == min || abs(low - high) < 0.000001f) return min to max
    val diff = if(max > min) {
        max - min
    } else {
        min - max
    }
    val l1 = min + diff * low.toDouble()
    val l2 = min + diff * high.toDouble()
    // Sorting the pair keeps first no later than second even when low exceeds high, which is the
    // order inRange expects.
    return if(l1 < l2) l1 to l2 else l2 to l1
}

fun Pair<Instant, Instant>.fmtRange(): String = "Between ${first.fmt()} and ${second.fmt()}"

/**
 * Both ends are inclusive.
 */
fun Instant.inRange(range: Pair<Instant, Instant>): Boolean = range.first <= this && this <= range.second

// Inserts elem at its sorted position; returns the list unchanged if an equal key is already present
inline fun <T, X: Comparable<X>> List<T>.insort(elem: T, crossinline sortBy: (T) -> X): List<T> {
    // The list must already be sorted by sortBy. A missing key gives -(insertion point) - 1; for
    // keys [1, 3, 5] and a new key 4, pos is -3 and insPos is 2.
    val pos = binarySearchBy(sortBy(elem), selector = sortBy)
    if(pos >= 0) return this
    val insPos = -pos - 1
    return toMutableList().apply { add(insPos, elem) }
}

// Like insort, but also returns the insertion index (null if nothing was inserted)
inline fun <T, X: Comparable<X>> List<T>.insortIdx(elem: T, crossinline sortBy: (T) -> X): Pair<List<T>, Int?> {
    val pos = binarySearchBy(sortBy(elem), selector = sortBy)
    if(pos >= 0) return this to null
    val insPos = -pos - 1
    return toMutableList().apply { add(insPos, elem) } to insPos
}

/**
 * Only the first match is updated, and the same list comes back when nothing matches.
 */
inline fun <T> List<T>.replace(finder: (T) -> Boolean, update: T.() -> T): List<T> {
    val idx = indexOfFirst(finder)
    if(idx == -1) return this
    val res = ArrayList(this)
    res[idx] = res[idx].update()
    return res
}

infix fun <T1, T2, T3> Pair<T1, T2>.app(t3: T3): Triple<T1, T2, T3> = Triple(first, second, t3)

data class Tuple4<out T1, out T2, out T3, out T4>(val first: T1, val second: T2, val third: T3, val fourth: T4)

fun <T1, T2, T3> List<Triple<T1, T2, T3>>.unzip(): Triple<List<T1>, List<T2>, List<T3>> {
    val l1 = ArrayList<T1>(size)
    val l2 = ArrayList<T2>(size)
    val l3 = ArrayList<T3>(size)
    for((t1, t2, t3) in this) {
        l1.add(t1)
        l2.add(t2)
        l3.add(t3)
    }
    return (l1 to l2).app(l3)
}

infix fun <T1, T2, T3, T4> Triple<T1, T2, T3>.app(t4: T4): Tuple4<T1, T2, T3, T4> = Tuple4(first, second, third, t4)

/**
 * Gives the JVM a distinct name, since both unzip overloads erase to the same signature.
 */
@JvmName("unzip_2")
fun <T1, T2, T3, T4> List<Tuple4<T1, T2, T3, T4>>.unzip(): Tuple4<List<T1>, List<T2>, List<T3>, List<T4>> {
    val l1 = ArrayList<T1>(size)
    val l2 = ArrayList<T2>(size)
    val l3 = ArrayList<T3>(size)
    val l4 = ArrayList<T4>(size)
    for((t1, t2, t3, t4) in this) {
        l1.add(t1)
        l2.add(t2)
        l3.add(t3)
        l4.add(t4)
    }
    return (l1 to l2).app(l3).app(l4)
}

/**
 * idx must lie in 0 until size, or subList throws. The result is a new list joined with plus.
 */
fun <T> List<T>.removeAt(idx: Int): List<T> {
    val lhs = subList(0, idx)
    val rhs = subList(idx + 1, size)
    return lhs + rhs
}

fun List<Float>.geomean(): Float {
    // Multiplies everything and takes the size-th root; for [2, 8], the product 16 raised to 1/2
    // gives 4.
    return this.fold(1f) { a, n -> a * n }.pow(1f / this.size)
}

@Composable
fun TextStyle.makeMonospaced(): TextStyle {
    // Registers the four weight and style pairs, so bold and italic text keep the same family.
    val font = FontFamily(
        Font(Res.font.JetBrainsMono_Regular, FontWeight.Normal, FontStyle.Normal),
        Font(Res.font.JetBrainsMono_Bold, FontWeight.Bold, FontStyle.Normal),
        Font(Res.font.JetBrainsMono_Italic, FontWeight.Normal, FontStyle.Italic),
        Font(Res.font.JetBrainsMono_BoldItalic, FontWeight.Bold, FontStyle.Italic),
    )
    return this.copy(fontFamily = font)
}

inline fun <R> ViewModel.withScope(crossinline block: suspend () -> R): Job {
    // The job belongs to viewModelScope and is cancelled with it. The block runs on
    // Dispatchers.Default, and the returned Job lets callers cancel or join.
    return this.viewModelScope.launch {
        withContext(Dispatchers.Default) {
            block()
        }
    }
}
