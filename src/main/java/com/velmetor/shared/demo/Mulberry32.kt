/*
 * Produces a repeatable stream of doubles from an Int seed, so equal seeds give equal sequences.
 */
package com.velmetor.shared.demo

/** Deterministic mulberry32 PRNG. */
class Mulberry32(seed: Int) {
    private var t = seed
    fun next(): Double {
        t += 0x6D2B79F5
        var r = t
        r = (r xor (r ushr 15)) * (r or 1)
        r = (r + ((r xor (r ushr 7)) * (r or 61))) xor r
        // Masking to unsigned 32 bits before dividing keeps each result in [0, 1).
        return ((r xor (r ushr 14)).toLong() and 0xFFFF_FFFFL) / 4294967296.0
    }
}
