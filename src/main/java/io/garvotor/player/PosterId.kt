package io.garvotor.player

/** A stable 64-bit RecyclerView id for a row key (FNV-1a hash). */
fun posterId(key: String): Long {
    var h = -0x340d631b7bdddcdbL
    for (c in key) { h = (h xor c.code.toLong()) * 0x100000001b3L }
    return h
}
