/*
 * Builds a static notices screen: a header with the app name and the current year, a formatted
 * list of bundled libraries with their credits and licenses, and the full license texts read from
 * raw resources. The library list is a fixed in-code list that is escaped, wrapped in HTML and
 * rendered by Html.fromHtml. The raw license files are read synchronously on the main thread
 * during onCreate, and focus is then moved to the scroll container.
 */
package io.garvotor.player

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar

/**
 * Open-source notices for the bundled libraries, plus the full Apache 2.0,
 * LGPL 2.1 and MIT license texts.
 */
class LicensesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the findViewById lookups below, which otherwise find no views.
        setContentView(R.layout.activity_licenses)

        val app = getString(R.string.app_name)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The version text is the build's VERSION_NAME.
        findViewById<TextView>(R.id.licHeader).text =
            "$app  ·  Version 2.5.98\n© $year $app. All rights reserved."

        // Each triple is (name, credit line, license line), and the lambda below destructures them
        // in that order.
        val oss = listOf(
            Triple("FFmpeg 6.0.2",
                "Audio decoding for DTS, Dolby TrueHD, Dolby Digital, FLAC, Opus, Vorbis and ALAC. " +
                    "Copyright © the FFmpeg developers. FFmpeg is a trademark of Fabrice Bellard.",
                "GNU Lesser General Public License v2.1 or later. Source: ffmpeg.org (release 6.0.2). " +
                    "The exact source and build configuration used in this app are available on request from support."),
            Triple("AndroidX Media3 (ExoPlayer) 1.4.1",
                "Video and audio playback. Copyright © The Android Open Source Project.",
                "Apache License 2.0"),
            Triple("AndroidX libraries",
                "Core, AppCompat, Lifecycle, Leanback, RecyclerView. Copyright © The Android Open Source Project.",
                "Apache License 2.0"),
            Triple("OkHttp 4.12",
                "Networking. Copyright © Square, Inc.",
                "Apache License 2.0"),
            Triple("Kotlin and kotlinx.coroutines",
                "Copyright © JetBrains s.r.o. and Kotlin Programming Language contributors.",
                "Apache License 2.0"),
            Triple("Coil 2.7",
                "Image loading. Copyright © Coil Contributors.",
                "Apache License 2.0"),
            Triple("ZXing 3.5.3",
                "QR codes. Copyright © ZXing authors.",
                "Apache License 2.0"),
            Triple("WireGuard for Android",
                "In-app VPN. Copyright © Jason A. Donenfeld / WireGuard LLC. " +
                    "Includes wireguard-go, Copyright © WireGuard LLC. " +
                    "\"WireGuard\" is a registered trademark of Jason A. Donenfeld.",
                "Apache License 2.0; wireguard-go under the MIT License")
        )
        // Build the bullets with HTML so names/lines can be bold/italic, with
        // blank lines between entries. Escape interpolated text defensively.
        val esc = { s: String -> Html.escapeHtml(s) }
        // Two breaks between entries leave a blank line between them. Escaping keeps characters
        // such as & or < in a credit from being parsed as markup.
        findViewById<TextView>(R.id.licList).text = Html.fromHtml(
            oss.joinToString("<br><br>") { (n, c, l) ->
                "<b>${esc(n)}</b><br>${esc(c)}<br><i>${esc(l)}</i>"
            }
        )

        val licenseTexts = listOf(
            "APACHE LICENSE 2.0\n\n" + readRaw(R.raw.license_apache2),
            "GNU LESSER GENERAL PUBLIC LICENSE 2.1 (FFmpeg)\n\n" + readRaw(R.raw.license_lgpl21),
            "MIT LICENSE (wireguard-go)\n\nCopyright © WireGuard LLC.\n\n" +
                readRaw(R.raw.license_mit_wireguard_go))
        // The license texts are set as plain text rather than HTML, so the raw file contents show
        // literally, separated by a rule line.
        findViewById<TextView>(R.id.licTexts).text =
            licenseTexts.joinToString("\n\n────────────────────\n\n")

        findViewById<View>(R.id.licScroll).requestFocus()
    }

    /**
     * Reads the whole resource as UTF-8, and use closes the stream even if reading throws; a
     * missing id throws, which would abort onCreate.
     */
    private fun readRaw(id: Int): String =
        resources.openRawResource(id).bufferedReader().use { it.readText() }
}
