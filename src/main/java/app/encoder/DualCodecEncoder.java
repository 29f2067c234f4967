/*
 * Drives a video encoder and an optional audio encoder: it feeds them frames and samples, and
 * background threads drain their encoded output into one MediaMuxerWriter. Video frames enter
 * through commitFrame by one of two paths. On the GPU path, RGBA buffers are posted to a GL
 * handler thread that renders them onto a surface. On the CPU path, RGBA is converted into the
 * YUV420 planes of the codec's input Image. If a GPU draw fails, the video codec is rebuilt on a
 * worker thread for flexible YUV input, using the parameters saved by configure. codecLock guards
 * that codec swap against CPU-path submission, and the reconfiguring flag makes callers drop
 * frames while it runs.
 */
package app.encoder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base for dual-stream (video+audio) MediaCodec encoders.
 */
public abstract class DualCodecEncoder {
    /**
     * Replaced by reconfigureToCpu under codecLock, but the drain thread and the GPU path read it
     * without the lock.
     */
    protected MediaCodec videoCodec;
    protected MediaCodec audioCodec;

    // Presentation time of the last requested sync frame.
    private long lastSyncTimeUs = 0;

    /**
     * GPU-path fields.
     */
    private volatile boolean gpuActive = false;
    /**
     * Set only by initGpuInput and nulled by releaseGpuInput, possibly from the reconfig thread,
     * so readers copy it to a local first.
     */
    private GlRenderThread glThread = null;
    private Surface inputSurface = null;

    /**
     * Thread flags & Muxer.
     */
    private volatile boolean videoRunning = false;
    /**
     * Replaced every time startVideoThread runs; reconfigureToCpu and signalEndOfStream join
     * whichever thread is current.
     */
    private Thread videoThread;
    private Thread audioThread;
    /**
     * Set by startEncoding; the video and audio drain tasks both write into this same writer.
     */
    private MediaMuxerWriter muxer;

    /**
     * Dynamic configuration (for encoder).
     */
    protected String mimeType;
    /**
     * Used both to build the rebuilt CPU-path format and as the frame size handed to the GL
     * renderer.
     */
    protected int width, height;
    protected float frameRate;
    protected int bitrate;
    protected int iFrameInterval;
    /**
     * Zero means "leave unset": the rebuilt format adds KEY_PROFILE and KEY_LEVEL only when these
     * are nonzero.
     */
    protected int profile, level;

    /**
     * Re-config state(async).
     */
    private final Object codecLock = new Object();
    /**
     * Lets only one rebuild run at a time; commitFrame drops every frame while it is set, and the
     * worker clears it in finally even if the rebuild fails.
     */
    private final AtomicBoolean reconfiguring = new AtomicBoolean(false);

    /**
     * Re-configure video encoder:
     *  - Change color format to flexible YUV420 (CPU input)
     *  - Debounce & background thread
     */
    private void reconfigureToCpu() {
        // Repeated GPU failures that arrive during a rebuild return here, so at most one rebuild
        // thread exists.
        if (!reconfiguring.compareAndSet(false, true)) {
            // Another re-config operation is in progress, ignored.
            return;
        }

        // Immediate stop posting of GL tasks(GPU state).
        gpuActive = false;

        // Reconfigure asynchronously
        new Thread(() -> {
            Log.w("Example Studio - NSR", "Reconfigure video encoder to CPU [async]...");

            /* Signal end of video flusher */
            videoRunning = false;

            /* Wait briefly for the video flusher to stop */
            final Thread vt = videoThread;
            // The old drain loop re-checks videoRunning after each dequeue, which waits at most 5
            // ms, so it normally ends within the 200 ms join; past that bound the rebuild proceeds
            // regardless.
            if (vt != null) {
                try {
                    vt.join(200);
                } catch (InterruptedException ignored) {}
            }

            // Safe releasing input surface along with GPU-thread
            releaseGpuInput();

            // Stop and release the current video codec
            synchronized (codecLock) {
                // Nested tries let a failing stop() still be followed by release(), and let either
                // failure still reach the nulling of the field.
                try {
                    try {
                        if (videoCodec != null) videoCodec.stop();
                    } catch (Throwable ignored) {}
                    if (videoCodec != null) videoCodec.release();
                } catch (Throwable ignored) {}
                // While the field is null, commitFrame's CPU path returns early, so frames are
                // dropped until the new codec is installed.
                videoCodec = null;
            }

            try {
                // A fresh codec is created because the old instance was released above.
                MediaCodec codec = MediaCodec.createEncoderByType(mimeType);
                MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
                // The flexible YUV420 format is what lets commitFrame get an Image with three
                // planes from getInputImage.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                if (profile != 0) format.setInteger(MediaFormat.KEY_PROFILE, profile);
                if (level != 0) format.setInteger(MediaFormat.KEY_LEVEL, level);
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
                format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

                synchronized (codecLock) {
                    // A null surface means input comes through codec buffers, not a surface.
                    // Configure, install and start all happen under the lock so no frame sees a
                    // half-ready codec.
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    videoCodec = codec;
                    videoCodec.start();
                    // Makes the first output after the switch a sync frame.
                    requestKeyFrame();
                }

                // Start flusher thread
                startVideoThread();

            } catch (Throwable t) {
                Log.e("Example Studio - NSR", "Failed to reconfigure to CPU", t);

            } finally {
                // Runs even on failure; a failed rebuild leaves videoCodec null and gpuActive
                // false, so every later frame is dropped.
                reconfiguring.set(false);
            }

        }, "NSR-Reconfig-CPU").start();
    }

    /**
     * Convert RGBA8888 into YUV420 planes.
     */
    private static void convertRgbaToYuv(
            ByteBuffer rgba,
            ByteBuffer yDst, int yRowStride,
            ByteBuffer uDst, int uRowStride,
            ByteBuffer vDst, int vRowStride,
            int uPixelStride,
            int width, int height,
            boolean flipY
    ) {
        // Source rows are tightly packed at 4 bytes per pixel (width 1280 gives 5120 bytes a row);
        // only R, G and B are read, and alpha is ignored.
        final int rgbaRow = width * 4;

        for (int row = 0; row < height; row++) {
            final int rgbaRowStart = row * rgbaRow;
            // With flipY, source row 0 lands on the last luma line: for height 720, row 0 writes
            // at 719 * yRowStride.
            final int yLineStart = (flipY ? (height - 1 - row) : row) * yRowStride;
            for (int col = 0; col < width; col++) {
                final int idx = rgbaRowStart + (col << 2);
                final int r = rgba.get(idx) & 0xFF;
                final int g = rgba.get(idx + 1) & 0xFF;
                final int b = rgba.get(idx + 2) & 0xFF;

                // Limited-range luma: white (255,255,255) gives 0.859 * 255 + 16 = 235.0, so 235;
                // black gives 16.
                int y = (int) (0.257f * r + 0.504f * g + 0.098f * b + 16.0f);
                // For inputs 0..255 the formula stays within 16..235, so this clamp only guards
                // float rounding.
                if (y < 0) y = 0; else if (y > 255) y = 255;
                yDst.put(yLineStart + col, (byte) y);
            }
        }

        // Chroma is subsampled 2x2: each U and V sample is the average of a 2x2 block of source
        // pixels.
        for (int row = 0; row < height; row += 2) {
            final int rgbaRowStart0 = row * rgbaRow;
            // With an odd height, the last row pairs with itself: for height 5, row 4 reuses row 4
            // as its second row.
            final int rgbaRowStart1 = (row + 1 < height) ? (row + 1) * rgbaRow : rgbaRowStart0;

            // Flipped chroma line index: for height 720, row 0 maps to 719 / 2 = 359, the last
            // chroma line, and row 718 maps to 0.
            final int uLineStart = (flipY ? (height - 1 - row) / 2 : row / 2) * uRowStride;
            final int vLineStart = (flipY ? (height - 1 - row) / 2 : row / 2) * vRowStride;

            for (int col = 0; col < width; col += 2) {
                final int i00 = rgbaRowStart0 + (col << 2);
                // With an odd width, the last column is duplicated to fill out its block.
                final int i01 = rgbaRowStart0 + ((col + 1 < width ? col + 1 : col) << 2);
                final int i10 = rgbaRowStart1 + (col << 2);
                final int i11 = rgbaRowStart1 + ((col + 1 < width ? col + 1 : col) << 2);

                final int r0 = rgba.get(i00) & 0xFF, g0 = rgba.get(i00 + 1) & 0xFF, b0 = rgba.get(i00 + 2) & 0xFF;
                final int r1 = rgba.get(i01) & 0xFF, g1 = rgba.get(i01 + 1) & 0xFF, b1 = rgba.get(i01 + 2) & 0xFF;
                final int r2 = rgba.get(i10) & 0xFF, g2 = rgba.get(i10 + 1) & 0xFF, b2 = rgba.get(i10 + 2) & 0xFF;
                final int r3 = rgba.get(i11) & 0xFF, g3 = rgba.get(i11 + 1) & 0xFF, b3 = rgba.get(i11 + 2) & 0xFF;

                final float rr = 0.25f * (r0 + r1 + r2 + r3);
                final float gg = 0.25f * (g0 + g1 + g2 + g3);
                final float bb = 0.25f * (b0 + b1 + b2 + b3);

                // A neutral gray (r = g = b) gives coefficients that sum to zero, so U and V both
                // come out at 128.
                int u = (int) (-0.148f * rr - 0.291f * gg + 0.439f * bb + 128.0f);
                int v = (int) ( 0.439f * rr - 0.368f * gg - 0.071f * bb + 128.0f);
                if (u < 0) u = 0; else if (u > 255) u = 255;
                if (v < 0) v = 0; else if (v > 255) v = 255;

                // The pixel stride is 1 for planar chroma and 2 for interleaved; for example, col
                // 10 with stride 2 writes byte offset 10 in the line.
                final int uIndex = (col >> 1) * uPixelStride;
                final int vIndex = (col >> 1) * uPixelStride;

                // Absolute puts leave the plane buffers' positions untouched.
                uDst.put(uLineStart + uIndex, (byte) u);
                vDst.put(vLineStart + vIndex, (byte) v);
            }
        }
    }

    /** Ask the video encoder for a sync frame */
    private void requestKeyFrame() {
        // Failures are swallowed, so a codec that rejects the request does not stop encoding.
        try {
            final Bundle p = new Bundle();
            p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            videoCodec.setParameters(p);
        } catch (Throwable ignored) {}
    }

    /** Start audio flusher thread */
    private void startAudioThread() {
        // The thread is named after the runtime subclass.
        audioThread = new Thread(audioDrainTask, this.getClass().getSimpleName() + " Audio Encoding Thread");
        audioThread.start();
    }

    /** Start video flusher thread */
    private void startVideoThread() {
        // Must be true before the thread starts, or the drain loop would exit at once.
        videoRunning = true;
        videoThread = new Thread(videoDrainTask, this.getClass().getSimpleName() + " Video Encoding Thread");
        videoThread.start();
    }

    /**
     * Switch to the GPU input path by rendering onto the given surface.
     * On failure the GPU input is released and the CPU path stays in use.
     */
    protected boolean initGpuInput(Surface surface, int width, int height, float fps) {
        // init only posts work to the GL thread, so this returns true before the renderer exists;
        // draw refuses frames until it is ready, and renderer init errors are only logged there.
        // This catch sees only failures on the calling thread.
        try {
            this.glThread = new GlRenderThread(surface, width, height);
            this.glThread.init();
            this.inputSurface = surface;
            this.gpuActive = true;
            Log.v("Example Studio - NSR", "GPU Input: Done!");
            return true;
        } catch (Throwable t) {
            Log.e("Example Studio - NSR", "GPU Input failed, fallback to CPU", t);
            releaseGpuInput();
            return false;
        }
    }

    /** Release GPU Input hard */
    protected void releaseGpuInput() {
        // Cleared first so commitFrame stops choosing the GPU path before the thread is torn down.
        gpuActive = false;

        // Fetch & clear ref of GLThread promptly, avoid leaks due
        // to subsequent callbacks.
        final GlRenderThread localThread = glThread;
        glThread = null;

        // Released through the local copy, so a concurrent caller that reads the now-null field
        // cannot release it a second time.
        if (localThread != null) localThread.release();
        inputSurface = null;
    }

    /**
     * Runs every GlRenderer call on a dedicated HandlerThread. ready means the renderer
     * initialized and has not failed; accepting means release has not yet been called; draw needs
     * both.
     */
    private static final class GlRenderThread {
        interface FrameErrorListener { void onError(Throwable t); }

        private final HandlerThread thread;
        private final Handler handler;
        private final Surface surface;
        private final int width, height;
        private final AtomicBoolean ready = new AtomicBoolean(false);
        private final AtomicBoolean accepting = new AtomicBoolean(true);
        /**
         * Created, used and released only on the handler thread.
         */
        private GlRenderer renderer;

        GlRenderThread(Surface surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            // The thread is started in the constructor so its Looper exists when the Handler is
            // built.
            this.thread = new HandlerThread("NSR-GL");
            this.thread.start();
            this.handler = new Handler(thread.getLooper());
        }

        /** Initialize GlRenderer on GLThread */
        void init() {
            // Posted, not awaited: the caller returns before the renderer is built.
            handler.post(() -> {
                try {
                    renderer = new GlRenderer(surface, width, height);
                    renderer.init();
                    ready.set(true);
                    Log.v("Example Studio - NSR", "GLRenderer initialization completed successfully.");
                } catch (Throwable t) {
                    Log.e("Example Studio - NSR", "GLRenderer init failed", t);
                    ready.set(false);
                }
            });
        }

        /**
         * Frame -> queue on GLThread, in non-blocking way on caller.
         */
        boolean draw(ByteBuffer rgbaBuffer, int frameWidth, int frameHeight, boolean flipV,
                     long ptsUs, FrameErrorListener errorListener) {
            // Checked on the caller for a cheap drop, and again on the GL thread because a release
            // or an earlier failure may land between posting and running.
            if (!accepting.get() || !ready.get()) return false;
            try {
                // slice() shares memory with the caller's buffer, so its contents must stay
                // unchanged until the GL thread has drawn it; only position and limit are
                // separate.
                final ByteBuffer snap = rgbaBuffer.slice();
                handler.post(() -> {
                    if (!accepting.get() || !ready.get()) return;
                    try {
                        renderer.drawFrame(snap, frameWidth, frameHeight, flipV, ptsUs);
                    } catch (Throwable t) {
                        // Clearing ready makes all queued and later frames skip, and the listener
                        // starts the CPU rebuild.
                        ready.set(false); // stop-sign
                        if (errorListener != null) errorListener.onError(t);
                    }
                });
                // True means queued, not drawn.
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        void release() {
            // Rejects new frames at once; the renderer release is posted behind any frames already
            // queued, since the Handler runs posts in order.
            accepting.set(false);
            handler.post(() -> {
                try {
                    if (renderer != null) renderer.release();
                } catch (Throwable ignored) {}
                ready.set(false);
            });
            try {
                // quitSafely lets the already-posted messages, including the release task, run
                // before the looper stops.
                thread.quitSafely();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Video input (frame submission), uses the codecLock shared with reconfigureToCpu.
     */
    public void commitFrame(ByteBuffer rgbaBuffer, long ptsUs) {
        if (reconfiguring.get()) {
            // Reconfig ongoing, drop this frame to keep responsive if necessary.
            return;
        }

        // GPU-path
        if (gpuActive) {
            // Local copy, since the reconfig thread may null the field concurrently.
            final GlRenderThread localGl = glThread;
            if (localGl == null) {
                // No GL thread available -> drop frame to keep realtime responsiveness
                return;
            }
            // The configured width and height are passed, not the buffer's own size. A false
            // return from draw is ignored, so rejected frames are dropped silently.
            localGl.draw(rgbaBuffer, getWidth(), getHeight(), true, ptsUs, t -> {
                // Called on the GL thread: GL draw failure -> switch to CPU path.
                Log.e("Example Studio - NSR", "GPU draw failed -> switch to CPU.", t);
                // Runs on the GL thread; reconfigureToCpu does the slow work on its own thread, so
                // the GL thread stays free to run the release it posts.
                reconfigureToCpu();
            });
            return;
        }

        // CPU path
        synchronized (codecLock) {
            // Held for the whole CPU path so reconfigureToCpu cannot swap the codec mid-frame.
            if (videoCodec == null) return;
            // A timeout of 0 never blocks; a busy encoder means the frame is dropped.
            final int inIndex = videoCodec.dequeueInputBuffer(0);
            if (inIndex < 0) {
                // No input buffer free right now; drop this frame.
                return;
            }
            try {
                final Image image = videoCodec.getInputImage(inIndex);
                if (image == null) {
                    // A dequeued index must be handed back to the codec, so it is queued with no
                    // data.
                    videoCodec.queueInputBuffer(inIndex, 0, 0, ptsUs, 0);
                    return;
                }
                final Image.Plane[] planes = image.getPlanes();
                if (planes == null || planes.length < 3) {
                    videoCodec.queueInputBuffer(inIndex, 0, 0, ptsUs, 0);
                    return;
                }
                final ByteBuffer yBuf = planes[0].getBuffer();
                final ByteBuffer uBuf = planes[1].getBuffer();
                final ByteBuffer vBuf = planes[2].getBuffer();
                final int yRowStride = planes[0].getRowStride();
                final int uRowStride = planes[1].getRowStride();
                final int vRowStride = planes[2].getRowStride();
                final int uPixelStride = planes[1].getPixelStride();

                // The Image's own size drives the conversion, so rgbaBuffer must hold at least w *
                // h * 4 bytes.
                final int w = image.getWidth();
                final int h = image.getHeight();

                try { rgbaBuffer.rewind(); } catch (Throwable ignored) {}

                // Convert with a vertical flip.
                convertRgbaToYuv(
                        rgbaBuffer,
                        yBuf, yRowStride,
                        uBuf, uRowStride,
                        vBuf, vRowStride,
                        uPixelStride,
                        w, h,
                        true);

                // The image lies over the input buffer: Y, then the two quarter-size chroma planes.
                videoCodec.queueInputBuffer(inIndex, 0, w * h * 3 / 2, ptsUs, 0);
            } catch (Throwable t) {
                Log.e("Example Studio - NSR", "commitFrame (CPU) failed", t);
                // Even after a failure the index is returned, so the codec does not lose the input
                // slot.
                try { videoCodec.queueInputBuffer(inIndex, 0, 0, ptsUs, 0); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Audio input (float samples converted to 16-bit PCM), push to audioCodec.
     */
    public void commitAudioSamples(float[] floatSamples, long presentationTimeUs) {
        if (audioCodec == null) return;
        // Null or empty input returns before any codec buffer is taken.
        if (floatSamples == null || floatSamples.length == 0) return;

        final int inputBufferIndex = audioCodec.dequeueInputBuffer(0);
        if (inputBufferIndex < 0) {
            // No input buffer available right now; just drop these samples
            return;
        }

        final ByteBuffer inputBuffer = audioCodec.getInputBuffer(inputBufferIndex);
        if (inputBuffer == null) {
            // A null buffer still has its index returned, empty.
            audioCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, 0);
            return;
        }

        inputBuffer.clear();
        // clear() resets position to 0 and limit to capacity, and samples are written as
        // little-endian 16-bit PCM.
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // A 4096-byte buffer holds 2048 samples; samples beyond that are discarded, not carried
        // into the next call.
        final int maxSamplesThatFit = inputBuffer.remaining() / 2;
        final int samplesToWriteCount = Math.min(floatSamples.length, maxSamplesThatFit);

        for (int i = 0; i < samplesToWriteCount; i++) {
            float clippedSample = floatSamples[i];

            if (clippedSample > 1.0f) clippedSample = 1.0f;
            else if (clippedSample < -1.0f) clippedSample = -1.0f;

            // 1.0 maps to 32767, -1.0 to -32767, and 0.5 to 16383, since the cast truncates
            // 16383.5 toward zero.
            final short pcm16bit = (short) (clippedSample * 32767.0f);
            inputBuffer.putShort(pcm16bit);
        }

        // For example, 1024 samples give 2048 bytes, the size the codec is told to read.
        final int bytesWritten = samplesToWriteCount * 2;

        audioCodec.queueInputBuffer(inputBufferIndex,
                0,
                bytesWritten,
                presentationTimeUs,
                0);
    }

    /**
     * Signals the end of the video/audio streams to both codecs,
     * then waits briefly for the video flusher to join.
     */
    public void signalEndOfStream(EncoderEventListener listener) {
        if (gpuActive) {
            try {
                // Surface input cannot carry a flagged buffer, so the GPU path ends the stream
                // with signalEndOfInputStream.
                videoCodec.signalEndOfInputStream();
            } catch (Throwable t) {
                Log.e("Example Studio - NSR", "signalEndOfInputStream failed", t);
            }
        } else {
            synchronized (codecLock) {
                if (videoCodec != null) {
                    // Waits for a free input buffer, which the drain thread frees as it writes
                    // the output, so end of stream is always queued.
                    final int idx = videoCodec.dequeueInputBuffer(-1);
                    if (idx >= 0)
                        videoCodec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        }

        if (audioCodec != null) {
            // Same wait for audio.
            final int aIdx = audioCodec.dequeueInputBuffer(-1);
            if (aIdx >= 0) {
                audioCodec.queueInputBuffer(aIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }

        final Thread vt = videoThread;
        if (vt != null) {
            try {
                // A bounded wait; the method returns whether or not the video thread has finished.
                vt.join(100);
            } catch (InterruptedException ignored) {}
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Flusher for video frames, dequeues encoded output and writes it into MediaMuxerWriter.
     */
    private final Runnable videoDrainTask = new Runnable() {
        @Override
        public void run() {
            // One BufferInfo is reused for every dequeue.
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Reset the sync-frame throttle.
            lastSyncTimeUs = 0;

            // Ends when a rebuild clears videoRunning or the end-of-stream output is seen.
            while (videoRunning) {
                int encoderOutputBufferIndex;
                try {
                    // The 5000 µs timeout means the flag is rechecked at least every 5 ms while
                    // idle. videoCodec is re-read on every pass, so it may be a codec being
                    // released.
                    encoderOutputBufferIndex = videoCodec.dequeueOutputBuffer(bufferInfo, 5000);
                } catch (Throwable t) {
                    // Ignore during (graceful) release of MediaCodec
                    if (!videoRunning && t instanceof IllegalStateException) {
                        Log.v("Example Studio - NSR", "Video codec stopping. Dequeue returned ISE");
                    } else {
                        Log.w("Example Studio - NSR", getClass().getSimpleName() + " video dequeueOutputBuffer failed", t);
                    }
                    continue;
                }

                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.v("Example Studio - NSR", "Video output format changed: " + videoCodec.getOutputFormat());
                    continue;
                }

                if (encoderOutputBufferIndex >= 0) {
                    try {
                        // The current output format goes with every frame; the writer uses it only
                        // to add its track on the first non-empty sample.
                        muxer.appendVideoFrame(videoCodec.getOutputFormat(),
                                videoCodec.getOutputBuffer(encoderOutputBufferIndex),
                                bufferInfo);
                    } catch (Throwable t) {
                        Log.w("Example Studio - NSR", "appendVideoFrame failed", t);
                    } finally {
                        try {
                            // In finally, so the buffer goes back to the codec even when the write
                            // fails.
                            videoCodec.releaseOutputBuffer(encoderOutputBufferIndex, false);
                        } catch (Throwable ignored) {}
                    }

                    // Request a sync frame at most every 2 seconds
                    try {
                        // With lastSyncTimeUs at 0, the first output at pts 2.0 s or later
                        // triggers a request; the next one needs pts of 4.0 s or more.
                        if ((bufferInfo.presentationTimeUs - lastSyncTimeUs) >= 2_000_000L) {
                            final Bundle params = new Bundle();
                            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                            videoCodec.setParameters(params);
                            lastSyncTimeUs = bufferInfo.presentationTimeUs;
                        }

                    } catch (Throwable ignored) {
                    }

                    // On end of stream the codec is stopped and released, the writer is finished,
                    // and the thread exits.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.v("Example Studio - NSR", getClass().getSimpleName() + " V EOS");
                        try {
                            videoCodec.stop();
                        } catch (Throwable ignored) {}
                        try {
                            videoCodec.release();
                        } catch (Throwable ignored) {}
                        muxer.finish(null);
                        videoRunning = false;
                        return;
                    }
                }
            }

            Log.v("Example Studio - NSR", "Video flusher stopped");
        }
    };

    /**
     * Flusher for audio blocks, dequeues encoded output and writes it into MediaMuxerWriter.
     */
    private final Runnable audioDrainTask = new Runnable() {
        @Override
        public void run() {
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Holds the last pts written, for the monotonic fix below.
            long lastPts = 0;
            // There is no running flag; this loop ends only on the end-of-stream output.
            while (true) {
                final int encoderOutputBufferIndex;
                try {
                    encoderOutputBufferIndex = audioCodec.dequeueOutputBuffer(bufferInfo, 5000);
                } catch (Throwable t) {
                    Log.w("Example Studio - NSR",
                            getClass().getSimpleName() + " audio dequeueOutputBuffer failed", t);
                    continue;
                }

                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.v("Example Studio - NSR", "Audio output format changed: " + audioCodec.getOutputFormat());
                    continue;
                }

                if (encoderOutputBufferIndex >= 0) {
                    // Keep audio timestamps strictly increasing
                     if (bufferInfo.presentationTimeUs < lastPts) {
                         // For example, lastPts 50000 followed by pts 49000 becomes 51000; an
                         // equal timestamp passes unchanged.
                         bufferInfo.presentationTimeUs = lastPts + 1000;
                     }
                     lastPts = bufferInfo.presentationTimeUs;

                    try {
                        muxer.appendAudioFrame(audioCodec.getOutputFormat(),
                                audioCodec.getOutputBuffer(encoderOutputBufferIndex),
                                bufferInfo);
                    } catch (Throwable t) {
                        Log.w("Example Studio - NSR", "appendAudioFrame failed", t);
                    } finally {
                        try {
                            // Returned in finally whether or not the write succeeded.
                            audioCodec.releaseOutputBuffer(encoderOutputBufferIndex, false);
                        } catch (Throwable ignored) {}
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.v("Example Studio - NSR", getClass().getSimpleName() + " A EOS");
                        try {
                            audioCodec.stop();
                        } catch (Throwable ignored) {}
                        try {
                            audioCodec.release();
                        } catch (Throwable ignored) {}
                        // Finishes the same writer that the video task also finishes.
                        muxer.finish(null);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Start the codecs and their flusher threads.
     */
    protected final void startEncoding(MediaCodec videoEncoder,
                                       MediaCodec audioEncoder,
                                       MediaMuxerWriter muxer) {
        // The codecs must already be configured, since start() follows directly.
        this.videoCodec = videoEncoder;
        this.audioCodec = audioEncoder;
        this.muxer = muxer;

        // Start video encoding and request an initial sync frame
        this.videoCodec.start();
        // Requested after start() so the stream opens with a sync frame.
        requestKeyFrame();
        startVideoThread();

        // Audio is optional.
        if (this.audioCodec != null) {
            this.audioCodec.start();
            startAudioThread();
        }
    }

    /**
     * Configure dynamic parameters for the encoder.
     */
    protected void configure(String mimeType, int width, int height, float frameRate,
                             int bitrate, int iFrameInterval, int profile, int level) {
        // Only stores the values; reconfigureToCpu reads them later to build its format.
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.iFrameInterval = iFrameInterval;
        this.profile = profile;
        this.level = level;
    }

}
