/*
 * Writes MediaCodec output into a container file through MediaMuxer, choosing the container from
 * the path's extension. Both append methods go through writeSample. On the first non-empty sample
 * it adds a track and starts the muxer, and after that it writes every sample that is not
 * codec-config data. finish stops and releases the muxer.
 */
package app.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class MediaMuxerWriter {
    final MediaMuxer muxer;
    private final String outputPath;
    private int trackIndex;

    public MediaMuxerWriter(String outputPath) throws IOException {
        // -1 means no track has been added yet.
        this.trackIndex = -1;
        this.outputPath = outputPath;
        final int containerFormat = containerFormatFor(outputPath);
        muxer = new MediaMuxer(outputPath, containerFormat);
    }

    private void writeSample(MediaFormat encoderFormat, ByteBuffer encoderBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Zero-size buffers, such as a bare end-of-stream marker, are skipped.
        if (bufferInfo.size == 0) return;
        try {
            // The first write adds a track from that buffer's format and starts the muxer; later
            // writes reuse the stored index.
            if (trackIndex < 0) {
                trackIndex = muxer.addTrack(encoderFormat);
                muxer.start();
            }
            // Codec-config buffers are not written as samples.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) !=
                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                muxer.writeSampleData(trackIndex, encoderBuffer, bufferInfo);
            }
        } catch (Exception e) {
            Log.e("Example Studio - NSR", "MediaWriter failed to write frame for time " +
                    bufferInfo.presentationTimeUs, e);
        }
    }

    private int containerFormatFor(String filePath) {
        // Matching ignores case, so "CLIP.MP4" selects MPEG-4; unknown extensions fall back to
        // MPEG-4.
        final String pathLower = filePath.toLowerCase(Locale.US);
        if (pathLower.endsWith(".mp4") || pathLower.endsWith(".m4v")) {
            return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        } else if (pathLower.endsWith(".3gp")) {
            return MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP;
        } else if(pathLower.endsWith(".webm")) {
            return MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM;
        } else if (pathLower.endsWith(".ogg") || pathLower.endsWith(".ogv")) {
            return MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG;
        }
        return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
    }

    public void appendAudioFrame(MediaFormat outputFormat,
                                 ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        writeSample(outputFormat, byteBuffer, bufferInfo);
    }

    public void appendVideoFrame(MediaFormat outputFormat,
                                 ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        writeSample(outputFormat, byteBuffer, bufferInfo);
    }

    public void finish(EncoderEventListener listener) {
        try {
            // stop() throws IllegalStateException if the muxer never started, which is caught and
            // logged here; the muxer is released either way.
            muxer.stop();
        }
        catch (IllegalStateException e) {
            Log.e("Example Studio - NSR", "MediaWriter failed to finish writing media", e);
        } finally {
            muxer.release();
        }
    }
}
