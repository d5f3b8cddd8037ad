// Part of the stand-ins for the native libraries 'wasm' and 'xcs_cpp_module' (ShadowNativeLib,
// ShadowXcsCppModule): the reading of G-code files that they share.
package com.cyvizo.wasm

import java.io.File
import kotlin.math.sqrt

/**
 * The linear moves (G0, G1) of a G-code file: absolute (G90, the default) or relative (G91)
 * X/Y/Z words, the feed rate F in mm/min; a line's text after ';' is a comment.
 */
internal object StandInGCode {

    class Move(val x: Double, val y: Double, val travel: Boolean, val length: Double, val feed: Double)

    private val word = Regex("([A-Z])\\s*([-+]?[0-9]*\\.?[0-9]+)")

    fun moves(file: File): List<Move> {
        val moves = mutableListOf<Move>()
        var x = 0.0
        var y = 0.0
        var z = 0.0
        var feed = 0.0
        var relative = false
        var motion = -1
        file.forEachLine { line ->
            val words = word.findAll(line.substringBefore(';').uppercase())
                .map { it.groupValues[1] to it.groupValues[2].toDouble() }.toList()
            for ((letter, value) in words) {
                if (letter == "G") when (value.toInt()) {
                    0, 1 -> motion = value.toInt()
                    90 -> relative = false
                    91 -> relative = true
                }
                if (letter == "F") feed = value
            }
            val axes = words.filter { it.first in setOf("X", "Y", "Z") }.toMap()
            if (motion < 0 || axes.isEmpty()) return@forEachLine
            fun next(letter: String, from: Double) = axes[letter]?.let { if (relative) from + it else it } ?: from
            val nx = next("X", x)
            val ny = next("Y", y)
            val nz = next("Z", z)
            val length = sqrt((nx - x) * (nx - x) + (ny - y) * (ny - y) + (nz - z) * (nz - z))
            moves.add(Move(nx, ny, motion == 0, length, feed))
            x = nx
            y = ny
            z = nz
        }
        return moves
    }

    /** Seconds the moves take at their feed rates (moves without a feed rate are not counted). */
    fun seconds(file: File): Double =
        moves(file).filter { it.feed > 0 }.sumOf { it.length / (it.feed / 60.0) }
}
