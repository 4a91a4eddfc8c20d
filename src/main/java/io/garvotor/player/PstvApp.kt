package io.garvotor.player

import android.app.Application

/**
 * Application entry: loads parental rules and the theme, and installs the
 * theme's activity lifecycle hooks.
 */
class PstvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Parental rules first.
        Parental.load(this)
        // The theme is loaded before its lifecycle hooks are installed.
        Th.load(this)
        Th.installLifecycle(this)
    }

    // Drop the VOD cache when the OS reclaims memory.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Clears on RUNNING_LOW, RUNNING_CRITICAL, and MODERATE or above; RUNNING_MODERATE,
        // UI_HIDDEN and BACKGROUND keep the cache.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_MODERATE) VodMem.clear()
    }
}
