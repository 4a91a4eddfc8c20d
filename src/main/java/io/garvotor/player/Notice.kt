/*
 * Bundles a notice's type, title and text as one immutable value.
 */
package io.garvotor.player

data class Notice(val type: String, val title: String, val text: String)
