/*
 * Decodes compressed video packets through a native FFmpeg context whose handle is created in the
 * constructor, passed to every native call and zeroed in release. Each decode call flushes on
 * reset, resends queued packets in order, sends or queues the current packet, and then asks the
 * native side for at most one frame to fill the output buffer. Output buffers that get no frame
 * are marked to be skipped, and two counters track frames received and timestamps that move
 * backwards. A filled output buffer can later be drawn onto a Surface through the same native
 * context.
 */
package androidx.media3.decoder.ffmpeg;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;

// Software video decoder backed by FFmpeg. Packets the native decoder cannot
// accept yet are queued and sent again on later decode calls.
final class ExperimentalFfmpegVideoDecoder
    extends
        SimpleDecoder<DecoderInputBuffer, VideoDecoderOutputBuffer, FfmpegDecoderException> {

  /**
   * Status codes from the native send and receive calls: a send returning NO_FRAME has not taken
   * the packet, and a receive returning anything but OK or ERROR_OTHER gave no frame this call.
   */
  private static final int NO_FRAME = 1;
  private static final int OK = 0;
  private static final int ERROR_INVALID_DATA = -1;
  private static final int ERROR_OTHER = -2;

  private final String codecName;
  private volatile int outputMode;
  private final ArrayDeque<Pending> pending = new ArrayDeque<>();
  /**
   * Timestamp of the last frame received since creation or the last reset; Long.MIN_VALUE means
   * the first frame never counts as going backwards.
   */
  private long lastOutTimeUs = Long.MIN_VALUE;
  volatile int framesOut; // frames received from the decoder
  volatile int backwardsTimes; // frames whose timestamp went backwards

  /**
   * Native decoder handle; zero means initialization failed or release has run.
   */
  private long nativeContext;

  public ExperimentalFfmpegVideoDecoder(
      int numInputBuffers,
      int numOutputBuffers,
      int initialInputBufferSize,
      int threads,
      Format format)
      throws FfmpegDecoderException {
    super(
        new DecoderInputBuffer[numInputBuffers],
        new VideoDecoderOutputBuffer[numOutputBuffers]);
    if (!FfmpegLibrary.isAvailable()) {
      throw new FfmpegDecoderException("Failed to load decoder native library.");
    }
    codecName =
        Assertions.checkNotNull(FfmpegLibrary.getCodecName(format.sampleMimeType));
    nativeContext =
        ffmpegVideoInitialize(
            codecName, extraData(format.initializationData), threads, format.width, format.height);
    if (nativeContext == 0) {
      throw new FfmpegDecoderException("Failed to initialize the " + codecName + " decoder.");
    }
    setInitialInputBufferSize(initialInputBufferSize);
  }

  /**
   * Joins all initialization arrays in list order, so arrays of 4 and 10 bytes give one 14-byte
   * array; a total of zero, including an empty list, returns null so the native side gets no extra
   * data.
   */
  private static byte[] extraData(List<byte[]> initializationData) {
    int size = 0;
    for (byte[] data : initializationData) size += data.length;
    if (size == 0) return null;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    for (byte[] data : initializationData) buffer.put(data);
    return buffer.array();
  }

  @Override
  public String getName() {
    return "ffmpeg" + FfmpegLibrary.getVersion() + "-" + codecName;
  }

  public void setOutputMode(int outputMode) {
    this.outputMode = outputMode;
  }

  @Override
  protected DecoderInputBuffer createInputBuffer() {
    // Direct buffers let native code read the packet memory, and each buffer adds the library's
    // padding size.
    return new DecoderInputBuffer(
        DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT,
        FfmpegLibrary.getInputBufferPaddingSize());
  }

  @Override
  protected VideoDecoderOutputBuffer createOutputBuffer() {
    return new VideoDecoderOutputBuffer(this::releaseOutputBuffer);
  }

  @Override
  @Nullable
  protected FfmpegDecoderException decode(
      DecoderInputBuffer inputBuffer, VideoDecoderOutputBuffer outputBuffer, boolean reset) {
    // The native decoder and the queue are cleared together so no packet from before the reset is
    // sent after it, and backwards-timestamp tracking restarts.
    if (reset) {
      ffmpegVideoFlush(nativeContext);
      pending.clear();
      lastOutTimeUs = Long.MIN_VALUE;
    }

    // Send queued packets first; stop as soon as the decoder cannot take more.
    while (!pending.isEmpty()) {
      Pending p = pending.peek();
      int r = ffmpegVideoSendPacket(nativeContext, p.data, p.data.limit(), p.timeUs);
      // The head stays queued and the loop stops, so later packets cannot overtake it; any other
      // result removes the head, and only ERROR_OTHER ends the call with an error.
      if (r == NO_FRAME) break;
      pending.removeFirst();
      if (r == ERROR_OTHER) {
        return new FfmpegDecoderException("ffmpeg send error (see logcat)");
      }
    }
    ByteBuffer data = Util.castNonNull(inputBuffer.data);
    int size = data.limit();
    if (!pending.isEmpty()) {
      // FIFO behind the stash so decode order survives.
      pending.addLast(copyOf(data, inputBuffer.timeUs));
    } else {
      int sendResult = ffmpegVideoSendPacket(nativeContext, data, size, inputBuffer.timeUs);
      if (sendResult == NO_FRAME) {
        // Decoder cannot take the packet yet: keep it for a later call.
        pending.addLast(copyOf(data, inputBuffer.timeUs));
      } else if (sendResult == ERROR_OTHER) {
        return new FfmpegDecoderException("ffmpeg send error (see logcat)");
      }
    }

    // The buffer gets the current output mode before the native receive; the checks below read
    // timeUs back from the buffer after the receive.
    outputBuffer.init(inputBuffer.timeUs, outputMode, /* supplementalData= */ null);
    // At most one frame is taken per decode call, even when several queued packets were sent
    // above.
    int result = ffmpegVideoReceiveFrame(nativeContext, outputBuffer);
    if (result == ERROR_OTHER) {
      return new FfmpegDecoderException("ffmpeg receive error (see logcat)");
    } else if (result != OK) {
      // No frame available: drop this placeholder output.
      outputBuffer.shouldBeSkipped = true;
    } else {
      framesOut++;
      // Frames at 0, 66000 and 33000 us raise backwardsTimes to 1 on the third frame, which is
      // still output.
      if (outputBuffer.timeUs < lastOutTimeUs) backwardsTimes++;
      lastOutTimeUs = outputBuffer.timeUs;
      // Frames before the output start time are decoded but not shown.
      outputBuffer.shouldBeSkipped = !isAtLeastOutputStartTimeUs(outputBuffer.timeUs);
      outputBuffer.format = inputBuffer.format;
    }
    return null;
  }

  private static final class Pending {
    final ByteBuffer data;
    final long timeUs;

    Pending(ByteBuffer data, long timeUs) {
      this.data = data;
      this.timeUs = timeUs;
    }
  }

  // Copies the packet into a new direct buffer, since the input buffer is reused.
  private static Pending copyOf(ByteBuffer src, long timeUs) {
    // The copy is sized to the source limit and filled from position 0 whatever the source's
    // current position is; the duplicate leaves the source's position untouched, and flip sets the
    // copy's limit to the bytes written so p.data.limit() later gives the packet size.
    ByteBuffer copy = ByteBuffer.allocateDirect(src.limit());
    ByteBuffer view = src.duplicate();
    ((Buffer) view).position(0);
    copy.put(view);
    ((Buffer) copy).flip();
    return new Pending(copy, timeUs);
  }

  @Override
  protected FfmpegDecoderException createUnexpectedDecodeException(Throwable error) {
    return new FfmpegDecoderException("Unexpected decode error", error);
  }

  @Override
  public void release() {
    // The superclass release is called before the native context is freed and zeroed.
    super.release();
    ffmpegVideoRelease(nativeContext);
    nativeContext = 0;
  }

  /**
   * Renders the output buffer to the given surface. Throws if the output buffer has no frame data
   * or the native render fails.
   */
  public void renderToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
      throws FfmpegDecoderException {
    // Frame data and strides must both be present; the Y stride and the first chroma stride go to
    // the native renderer together with the frame size.
    if (outputBuffer.data == null
        || outputBuffer.yuvStrides == null) {
      throw new FfmpegDecoderException("No frame data to render.");
    }
    int result = ffmpegVideoRenderFrame(nativeContext, surface, outputBuffer.data,
        outputBuffer.width, outputBuffer.height, outputBuffer.yuvStrides[0], outputBuffer.yuvStrides[1]);
    // Any nonzero native result is reported with its code.
    if (result != 0) {
      throw new FfmpegDecoderException("Surface render error " + result);
    }
  }

  private native long ffmpegVideoInitialize(
      String codecName, @Nullable byte[] extraData, int threads, int width, int height);

  private native void ffmpegVideoFlush(long context);

  private native int ffmpegVideoSendPacket(long context, ByteBuffer data, int size, long timeUs);

  private native int ffmpegVideoReceiveFrame(
      long context, @Nullable VideoDecoderOutputBuffer outputBuffer);

  private native void ffmpegVideoRelease(long context);

  private native int ffmpegVideoRenderFrame(long context, Surface surface,
      ByteBuffer data, int width, int height, int yLen, int uvLen);
}
