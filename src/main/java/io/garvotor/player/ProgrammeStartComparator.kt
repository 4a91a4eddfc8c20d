package io.garvotor.player

/** Orders programmes ascending by start time. */
class ProgrammeStartComparator : Comparator<Xtream.Programme> {
    /**
     * Equal start times compare as equal. End time and title are not considered.
     */
    override fun compare(a: Xtream.Programme, b: Xtream.Programme) =
        compareValues(a.startTs, b.startTs)
}
