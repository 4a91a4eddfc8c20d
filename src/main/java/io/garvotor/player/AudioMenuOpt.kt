package io.garvotor.player

import androidx.media3.common.Tracks

/** One selectable audio-track entry inside the audio menu. */
data class Opt(val label: String, val group: Tracks.Group, val idx: Int)
