/*
 * Writes a video track and an audio track into one file through the inherited muxer. The two
 * drain threads append at the same time, and a MediaMuxer takes all its tracks before start() and
 * samples only after it: each track is added from its stream's first non-empty sample, the muxer
 * starts once both are added, and samples that come before the start are copied and written right
 * after it. finish stops and releases the muxer once both streams have finished.
 */
package app.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioMuxer extends MediaMuxerWriter {
    private static final class PendingSample {
        final boolean video;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        PendingSample(boolean video, ByteBuffer data, MediaCodec.BufferInfo source) {
            this.video = video;
            this.data = data;
            info.set(0, source.size, source.presentationTimeUs, source.flags);
        }
    }

    // -1 means the stream's track has not been added yet.
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean started = false;
    private int finishedStreams = 0;
    private final List<PendingSample> pending = new ArrayList<>();

    public AudioMuxer(String outputPath) throws IOException {
        super(outputPath);
    }

    @Override
    public void appendAudioFrame(MediaFormat outputFormat,
                                 ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        writeSample(false, outputFormat, byteBuffer, bufferInfo);
    }

    @Override
    public void appendVideoFrame(MediaFormat outputFormat,
                                 ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        writeSample(true, outputFormat, byteBuffer, bufferInfo);
    }

    private synchronized void writeSample(boolean video, MediaFormat encoderFormat,
                                          ByteBuffer encoderBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (bufferInfo.size == 0) return;
        try {
            if (video && videoTrack < 0) {
                videoTrack = muxer.addTrack(encoderFormat);
            } else if (!video && audioTrack < 0) {
                audioTrack = muxer.addTrack(encoderFormat);
            }
            if (!started && videoTrack >= 0 && audioTrack >= 0) {
                muxer.start();
                started = true;
                for (PendingSample sample : pending) {
                    muxer.writeSampleData(sample.video ? videoTrack : audioTrack, sample.data, sample.info);
                }
                pending.clear();
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) ==
                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                return;
            }
            if (started) {
                muxer.writeSampleData(video ? videoTrack : audioTrack, encoderBuffer, bufferInfo);
            } else {
                final ByteBuffer source = encoderBuffer.duplicate();
                source.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset);
                final ByteBuffer copy = ByteBuffer.allocate(bufferInfo.size);
                copy.put(source).flip();
                pending.add(new PendingSample(video, copy, bufferInfo));
            }
        } catch (Exception e) {
            Log.e("Example Studio - NSR", "AudioMuxer failed to write frame for time " +
                    bufferInfo.presentationTimeUs, e);
        }
    }

    @Override
    public void finish(EncoderEventListener listener) {
        synchronized (this) {
            // The first stream to end leaves the muxer open for the other.
            if (++finishedStreams < 2) return;
        }
        super.finish(listener);
    }
}
