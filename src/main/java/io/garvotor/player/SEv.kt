/*
 * Holds one entry's time, title, live flag, label and category as immutable values.
 */
package io.garvotor.player

data class SEv(val time: String, val title: String, val live: Boolean, val label: String, val cat: String)
