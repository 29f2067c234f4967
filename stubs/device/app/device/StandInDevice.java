/*
 * A stand-in for a device's media encoders under Robolectric, not a real encoder. install() lists
 * an encoder for every type that MediaEncoder's choosers can pick; each one "encodes" by copying
 * its input buffer's bytes to its output buffer unchanged. Video buffers hold one 1280x720 YUV420
 * frame (Robolectric allocates 10 input and 10 output buffers per codec), audio buffers 16 KiB.
 * The video encoders list flexible YUV input only, no surface input; StandInMediaCodec, named in
 * robolectric.properties, supplies their input Images.
 */
package app.device;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class StandInDevice {
    public static final int VIDEO_BUFFER_SIZE = 1280 * 720 * 3 / 2;
    public static final int AUDIO_BUFFER_SIZE = 16 * 1024;

    static final String[] VIDEO_TYPES = {
            MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_VP9,
            MediaFormat.MIMETYPE_VIDEO_H263};
    static final String[] AUDIO_TYPES = {
            MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_OPUS,
            MediaFormat.MIMETYPE_AUDIO_VORBIS, MediaFormat.MIMETYPE_AUDIO_AMR_NB,
            MediaFormat.MIMETYPE_AUDIO_AMR_WB};

    private StandInDevice() {}

    /**
     * Lists the stand-in encoders. Robolectric clears its codec lists after every test, so call
     * this before each test (or once at the start of a program); calling it again replaces them.
     */
    public static void install() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        for (String type : VIDEO_TYPES) add(type, true);
        for (String type : AUDIO_TYPES) add(type, false);
    }

    private static void add(String type, boolean video) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type);
        CodecCapabilitiesBuilder caps = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true);
        if (video) caps.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standin." + type.substring(type.indexOf('/') + 1) + ".encoder")
                .setIsEncoder(true)
                .setCapabilities(caps.build())
                .build());
        int size = video ? VIDEO_BUFFER_SIZE : AUDIO_BUFFER_SIZE;
        // Codecs made by type (createEncoderByType) look their config up by that type.
        ShadowMediaCodec.addEncoder(type,
                new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }
}
