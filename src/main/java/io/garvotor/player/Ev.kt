/*
 * Bundles four string fields and a live flag into one immutable value with generated equality and
 * copy.
 */
package io.garvotor.player

internal data class Ev(
    val time: String,
    val title: String,
    val live: Boolean,
    val cat: String,
    val ch: String
)
