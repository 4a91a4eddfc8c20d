package io.garvotor.player

import android.content.Context
import android.os.Handler

import androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Software-audio fallback: puts FFmpeg's software AUDIO renderer
 * BEFORE the platform decoders.
 */
class PlayerRenderers(context: Context) : DefaultRenderersFactory(context) {
    /**
     * With mode ON, super places extension renderers after the platform ones. The overrides below
     * move FFmpeg to the front.
     */
    init { setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON) }
    override fun buildAudioRenderers(
        context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean, audioSink: AudioSink,
        eventHandler: Handler, eventListener: AudioRendererEventListener, out: ArrayList<Renderer>,
    ) {
        if (extensionRendererMode != EXTENSION_RENDERER_MODE_OFF) {
            // This is added before super runs, so software audio is tried ahead of the platform
            // decoders.
            out.add(FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
        }
        super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector,
            enableDecoderFallback, audioSink, eventHandler, eventListener, out)
    }

    /** Software-decode fallback for VIDEO too: if super added an ExperimentalFfmpegVideoRenderer,
     *  move it to the front of the renderers super added, ahead of the platform decoders.
     *  If there is none, the list is left as super built it. */
    override fun buildVideoRenderers(
        context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean, eventHandler: Handler,
        eventListener: VideoRendererEventListener, allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Only renderers super adds from this index on are searched and reordered. Earlier entries
        // in out are untouched.
        val first = out.size
        super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector,
            enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
        (first until out.size)
            .firstOrNull { out[it] is ExperimentalFfmpegVideoRenderer }
            ?.let { idx -> if (idx != first) out.add(first, out.removeAt(idx)) }
    }
}
