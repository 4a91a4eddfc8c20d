package io.garvotor.player

/** 5-min stream-health ticker (Diag). Gated: only logs while actually playing. */
class HealthTickerRunnable(private val owner: PlayerActivity) : Runnable {
    override fun run() {
        // This is taken on every tick, even when the gate skips logging.
        val net = owner.loadWin.take()
        val p = owner.player
        if (p != null && p.playWhenReady && owner.everReady) {   // gate: only while playing
            val head = owner.healthHead(p)
            val ch = owner.nowName.text.toString()
            // Device tokens are read off the main thread; a failed read falls back to placeholders.
            val app = owner.applicationContext
            Thread {
                runCatching {
                    val dev = runCatching { DeviceDiag.healthTokens(app) }.getOrElse { "signal=- thermal=- storage=-" }
                    Diag.event(app, "INFO", "health", "$head · $net $dev · $ch")
                }
            }.start()
        }
        // This reposts on every tick, whether or not it logged, so the ticker runs until its
        // callbacks are removed.
        owner.zapHandler.postDelayed(this, 5 * 60_000L)
    }
}
