/*
 * Maps each text style to an ANSI escape code and a bit position, and packs a set of styles into a
 * 16-bit mask and back. ansiMapping finds a style by its escape code. When the companion first
 * initializes, its checks fail if any bit index or code repeats. pack ORs in one bit per style,
 * and unpack scans all 16 bits from low to high.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
enum class ANSI(val bitIdx: Int, val ansiCode: Int) {
    BOLD(0, 1),
    UNDERLINE(1, 4),
    FG_RED(2, 31),
    FG_GREEN(3, 32),
    FG_YELLOW(4, 33),
    FG_BLUE(5, 34),
    FG_GRAY(6, 90),
    BG_RED(7, 41),
    BG_GREEN(8, 42),
    BG_YELLOW(9, 43),
    BG_BLUE(10, 44),
    BG_GRAY(11, 100);

    companion object {
        private val _mapping = entries.associateBy { it.bitIdx }

        val ansiMapping = entries.associateBy { it.ansiCode }.also {
            check (entries.map { a -> a.bitIdx } .toSet().size == entries.size) {
                "ANSI bit indices contain duplicates"
            }
            check (entries.map { a -> a.ansiCode } .toSet().size == entries.size) {
                "ANSI escape codes contain duplicates"
            }
        }

        // Packs the options into a bit set, one bit per option's bitIdx.
        fun pack(vararg options: ANSI): UShort {
            // For example, pack(BOLD, FG_RED) gives 1 or 4 = 5, and a repeated style sets the same
            // bit only once.
            return options.fold(0.toUShort()) { acc, ansi -> acc or (1u shl ansi.bitIdx).toUShort() }
        }

        // Inverse of pack: yields the options whose bits are set, in bit order.
        fun unpack(packed: UShort): List<ANSI> {
            return buildList {
                var remaining = packed
                for (i in 0..15) {
                    if (remaining.and(1.toUShort()) != 0.toUShort()) {
                        // Bits 12 to 15 have no style, so they are dropped.
                        _mapping[i]?.let { add(it) }
                    }
                    // UShort has no shr, so the shift goes through UInt.
                    remaining = remaining.toUInt().shr(1).toUShort()
                }
            }
        }
    }
}
