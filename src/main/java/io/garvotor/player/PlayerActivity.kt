package io.garvotor.player

/**
 * 120,000 ms is 2 minutes before the stream counts as off air.
 */
private const val OFF_AIR_AFTER_MS = 120_000L

/** Auto-retry interval while off air. */
private const val OFF_AIR_RETRY_MS = 60_000L
