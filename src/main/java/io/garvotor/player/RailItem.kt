package io.garvotor.player

/** A single item in a [Rail]. */
data class RailItem(val id: String, val name: String, val year: String, val icon: String, val ext: String)
