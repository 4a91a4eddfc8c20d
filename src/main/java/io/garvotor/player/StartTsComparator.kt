package io.garvotor.player

import java.util.Comparator

/** Sorts programmes by start time, earliest first. */
class StartTsComparator : Comparator<Xtream.Programme> {
    /**
     * Equal start times compare as 0, leaving their order to the sort.
     */
    override fun compare(a: Xtream.Programme, b: Xtream.Programme): Int = a.startTs.compareTo(b.startTs)
}
