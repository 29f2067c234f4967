/*
 * Builds and starts a two-codec recording pipeline from request strings. It turns the video codec
 * string and the output file extension into a video MIME type, with an optional profile and level.
 * It then configures a surface-input video encoder, and builds a buffer-input encoder instead when
 * the surface path throws. An audio encoder is added on a best-effort basis, a muxer is chosen,
 * and everything is handed to the inherited startEncoding. Container flags taken from the path
 * suffix steer both chooseVideoMime and chooseAudioMime. A failed surface path or audio encoder is
 * logged and left out; any other failure is logged, cleaned up and rethrown.
 */
package app.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.Locale;

/**
 * All setup runs in the constructor. It calls the inherited configure, initGpuInput,
 * releaseGpuInput and startEncoding in that order.
 */
public class MediaEncoder extends DualCodecEncoder {

    private static final String TAG = "Example Studio - NSR";

    /**
     * Audio is tried only when sample rate, channel count and audio bitrate are all positive, so a
     * 0 in any of them gives video-only output. Dimensions, frame rate and bitrates go into
     * MediaFormat unchecked.
     */
    public MediaEncoder(
            String outputPath,
            String videoMimeFromJs,
            String videoCodecStringFromJs,
            int width,
            int height,
            float frameRate,
            int videoBitrate,
            int iFrameIntervalSec,
            String audioMimeFromJs,
            int audioChannels,
            int audioSampleRate,
            int audioBitrate
    ) {
        // Declared outside the try so the outer catch can release whatever was created before a
        // failure.
        MediaCodec audioEncoder = null;
        MediaCodec videoEncoder = null;

        MediaMuxerWriter muxer = null;

        boolean useGpu = false;

        try {
            // A null or empty value falls back to "video/avc". This string, not
            // videoCodecStringFromJs, is what parseCodecConfig reads.
            final String requestedVideoMime =
                    (videoMimeFromJs != null && !videoMimeFromJs.isEmpty()) ? videoMimeFromJs : "video/avc";

            final String requestedAudioMime =
                    (audioMimeFromJs != null) ? audioMimeFromJs : "";

            boolean wantAudio = audioSampleRate > 0 && audioChannels > 0 && audioBitrate > 0;

            final String lower = outputPath.toLowerCase(Locale.US);
            // Unlike ContainerType.mp4, this flag also covers .3gp. It only decides whether
            // selectAudioConfig logs its MP4 warning.
            boolean isMp4 = lower.endsWith(".mp4") || lower.endsWith(".m4v") || lower.endsWith(".3gp");

            // Decide container type by extension
            ContainerType containerType = new ContainerType(outputPath);

            // If audio is requested but no encoder for the container's pick is available -> disable
            // audio
            if (wantAudio && !hasEncoderFor(chooseAudioMime(requestedAudioMime, containerType))) {
                Log.w(TAG, "Audio codec \"" + requestedAudioMime + "\" is not supported on this device. Audio will be disabled.");
                wantAudio = false;
            }

            int iFrameSeconds = iFrameIntervalSec;
            // For example, 0 or -2 becomes 1 second between key frames.
            if (iFrameSeconds <= 0) iFrameSeconds = 1;

            // Parse video codec config from the requested MIME
            CodecConfig videoCfg = parseCodecConfig(requestedVideoMime);
            // For .ogg and .ogv paths this gives null. For .webm, MP4 and 3GP it replaces any
            // unsupported codec with the container default.
            videoCfg.mime = chooseVideoMime(videoCfg.mime, containerType);

            // --- VIDEO ENCODER INIT ---
            configure(videoCfg.mime, width, height, frameRate, videoBitrate, iFrameSeconds, videoCfg.profile, videoCfg.level);
            try {
                // createSurfaceEncoder either returns a configured encoder or throws, so a normal
                // return always sets useGpu to true. A throw sends control to the catch and then
                // to the buffer path below.
                videoEncoder = createSurfaceEncoder(videoCfg, width, height, frameRate, videoBitrate, iFrameSeconds);
                useGpu = videoEncoder != null;
            } catch (Throwable t) {
                Log.e(TAG, "GPU configure failed, fallback to CPU", t);
                // releaseGpuInput is called whenever the surface path throws, and again in the
                // outer catch.
                releaseGpuInput();
                useGpu = false;
            }
            if (!useGpu) {
                // The buffer-input encoder has no further fallback, so if it throws, the outer
                // catch aborts the whole init.
                videoEncoder = createVideoEncoder(videoCfg, width, height, frameRate, videoBitrate, iFrameSeconds);
            }

            // --- AUDIO ENCODER INIT (optional) ---
            boolean audioEnabled = wantAudio;
            if (audioEnabled) {
                try {
                    // Map to encoder mime + AAC profile first, then the container-driven fixup, so
                    // that a requested AAC profile such as "audio/mp4a.40.5" is kept
                    AudioConfig audioCfg = selectAudioConfig(requestedAudioMime.isEmpty() ? "audio/mp4a-latm" : requestedAudioMime, isMp4);
                    audioCfg.mime = chooseAudioMime(audioCfg.mime, containerType);

                    // The mime here is the container's pick. For example, a .mp4 path requesting
                    // "audio/opus" becomes "audio/mp4a-latm" through chooseAudioMime, with no AAC
                    // profile set, so the encoder's default applies.
                    audioEncoder = MediaCodec.createEncoderByType(audioCfg.mime);
                    MediaFormat af = MediaFormat.createAudioFormat(audioCfg.mime, audioSampleRate, audioChannels);
                    af.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannels);

                    // Stereo for two channels, front-center for one; more channels leave the
                    // layout to the encoder
                    if (audioChannels <= 2) {
                        int channelMask = audioChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                        af.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
                    }

                    af.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
                    af.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                    // 16 * 1024 = 16384 bytes per input buffer. With 16-bit stereo at 4 bytes per
                    // frame, that is 4096 sample frames.
                    af.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
                    af.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    // Only AAC types get a profile key. An aacProfile of 0 leaves the profile to
                    // the encoder's default.
                    if (isAacMime(audioCfg.mime) && audioCfg.aacProfile != 0) {
                        af.setInteger(MediaFormat.KEY_AAC_PROFILE, audioCfg.aacProfile);
                    }
                    audioEncoder.configure(af, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Throwable ae) {
                    Log.e(TAG, "Audio configure failed. Continue without audio.", ae);
                    // Releases a codec that was created but failed to configure, so it does not
                    // leak when recording continues without audio.
                    try { if (audioEncoder != null) audioEncoder.release(); } catch (Throwable ignored) {}
                    audioEncoder = null;
                    audioEnabled = false;
                }
            }

            // --- MUXER INIT ---
            if (audioEnabled && audioEncoder != null) {
                // AudioMuxer is assignable to MediaMuxerWriter. It is chosen only when an audio
                // encoder survived configuration, so the muxer type follows whether audioEncoder
                // is null.
                muxer = new AudioMuxer(outputPath);
            } else {
                muxer = new MediaMuxerWriter(outputPath);
            }

            // --- START ENCODING ---
            startEncoding(videoEncoder, audioEncoder, muxer);

        } catch (Throwable t) {
            // After the cleanup below the error is rethrown, so the caller learns that init
            // failed.
            Log.e(TAG, "Init error", t);
            // cleanup
            try { if (muxer != null) muxer.finish(null); } catch (Throwable ignored) {}
            try { if (videoEncoder != null) videoEncoder.release(); } catch (Throwable ignored) {}
            try { if (audioEncoder != null) audioEncoder.release(); } catch (Throwable ignored) {}
            releaseGpuInput();
            throw new IllegalStateException("MediaEncoder init failed", t);
        }
    }


    // ---------------- container + codec config model ----------------

    static final class ContainerType {
        /**
         * Set from the path suffix. The suffixes differ, so at most one flag is true, and with any
         * other extension all are false and the choosers fall back to AVC and AAC.
         */
        final boolean mp4;
        final boolean webm;
        final boolean gp3;
        final boolean ogg;

        ContainerType(String outputPath) {
            // Lower-cased with Locale.US, so "CLIP.MP4" matches the same as "clip.mp4".
            String s = outputPath.toLowerCase(Locale.US);
            this.mp4 = s.endsWith(".mp4") || s.endsWith(".m4v");
            this.webm = s.endsWith(".webm");
            this.gp3 = s.endsWith(".3gp");
            this.ogg  = s.endsWith(".ogg") || s.endsWith(".ogv");
        }
    }

    static final class CodecConfig {
        /**
         * Mutable because the constructor overwrites mime with the container's choice after
         * parsing.
         */
        String mime; // "video/avc", "video/hevc", "video/x-vnd.on2.vp9", ...
        /**
         * A value of 0 means unset, and both encoder builders then omit KEY_PROFILE or KEY_LEVEL.
         */
        int profile; // MediaCodecInfo.CodecProfile*
        int level;   // MediaCodecInfo.CodecProfileLevel*

        CodecConfig(String mime, int profile, int level) {
            this.mime = mime;
            this.profile = profile;
            this.level = level;
        }
    }

    static final class AudioConfig {
        String mime;          // "audio/mp4a-latm", "audio/vorbis", "audio/opus"
        /**
         * A value of 0 means no KEY_AAC_PROFILE is written.
         */
        int aacProfile;       // MediaCodecInfo.CodecProfileLevel.AAC*
        AudioConfig(String mime, int aacProfile) {
            this.mime = mime;
            this.aacProfile = aacProfile;
        }
    }

    // ---------------- helper logic ----------------

    static CodecConfig parseCodecConfig(String codecString) {
        // Example: "video/H264; profile=High; level=4.1" is lower-cased to "video/h264;
        // profile=high; level=4.1" and yields mime "video/avc", AVCProfileHigh and AVCLevel41.
        String mime = (codecString == null) ? "video/avc" : codecString;

        mime = mime.toLowerCase(Locale.US).trim();

        int profile = 0;
        int level = 0;

        int semi = mime.indexOf(';');
        // The check needs at least one character before the ';'. A string starting with ';' skips
        // parameter parsing and is kept whole.
        if (semi > 0) {
            String mimeOnly = mime.substring(0, semi).trim();

            String rest = mime.substring(semi + 1);
            // Parameters may come in any order and unknown ones are ignored. If a key repeats, the
            // last value wins.
            String[] parts = rest.split(";");
            String profileStr = null;
            String levelStr = null;

            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("profile=")) {
                    profileStr = p.substring("profile=".length());
                } else if (p.startsWith("level=")) {
                    levelStr = p.substring("level=".length());
                }
            }

            // Other types, such as VP9, keep only the part before the first ';', with profile and
            // level left at 0.
            mime = mimeOnly;

            if ("video/avc".equals(mime) || "video/h264".equals(mime)) {
                if (profileStr != null) profile = toAvcProfile(profileStr);
                if (levelStr != null) level = toAvcLevel(levelStr);
                mime = "video/avc";
            } else if ("video/hevc".equals(mime) || "video/h265".equals(mime)) {
                // For HEVC only the profile is read, so level stays 0 even when given.
                if (profileStr != null) profile = toHevcProfile(profileStr);
                mime = "video/hevc";
            }
        } else {
            if ("video/avc".equals(mime) || "video/h264".equals(mime)) {
                mime = "video/avc";
            } else if ("video/hevc".equals(mime) || "video/h265".equals(mime)) {
                mime = "video/hevc";
            }
        }

        return new CodecConfig(mime, profile, level);
    }

    static int toAvcProfile(String p) {
        // Unknown names return 0, so the profile key is omitted rather than set to a bad value.
        switch (p.toLowerCase(Locale.US)) {
            case "baseline":
                return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            case "main":
                return MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
            case "high":
                return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            default:
                return 0;
        }
    }

    static int toAvcLevel(String lvl) {
        // The input was already lower-cased by parseCodecConfig, so "1B" matches "1b". Matching is
        // exact, so "4.0" does not match "4" and returns 0.
        switch (lvl) {
            case "1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel1;
            case "1b":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel1b;
            case "1.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel11;
            case "1.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel12;
            case "1.3":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel13;
            case "2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel2;
            case "2.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel21;
            case "2.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel22;
            case "3":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel3;
            case "3.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel31;
            case "3.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel32;
            case "4":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel4;
            case "4.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel41;
            case "4.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            case "5":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel5;
            case "5.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            case "5.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel52;
            default:
                return 0;
        }
    }

    static int toHevcProfile(String p) {
        switch (p.toLowerCase(Locale.US)) {
            case "main":
                return MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
            case "main10":
                return MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10;
            default:
                return 0;
        }
    }

    static int parseAacProfile(String mp4a) {
        // The number after the last dot is read. For example, "audio/mp4a.40.5" gives 5, which
        // maps to AACObjectHE, while "audio/mp4a.40.2" gives AACObjectLC.
        int dot = mp4a.lastIndexOf('.');
        // Guards against a missing dot or a trailing dot with no digits after it.
        if (dot >= 0 && dot + 1 < mp4a.length()) {
            try {
                int oti = Integer.parseInt(mp4a.substring(dot + 1));
                switch (oti) {
                    case 2:
                        return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                    case 5:
                        return MediaCodecInfo.CodecProfileLevel.AACObjectHE;
                    case 29:
                        return MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS;
                    case 39:
                        return MediaCodecInfo.CodecProfileLevel.AACObjectELD;
                    case 42:
                        return MediaCodecInfo.CodecProfileLevel.AACObjectXHE;
                    default:
                        // Unknown object types fall back to LC, the same result as non-numeric
                        // text or having no dot at all.
                        return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                }
            } catch (NumberFormatException ignored) {
                // fall through
            }
        }
        return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    }

    /**
     * Checks run in this order: dotted mp4a forms, AAC aliases, the plain AAC type, then empty
     * input, and finally pass-through. Every AAC-family input ends up as "audio/mp4a-latm".
     */
    static AudioConfig selectAudioConfig(String audioMimeFromJs, boolean prefersMp4) {
        if (audioMimeFromJs == null) audioMimeFromJs = "";
        String m = audioMimeFromJs.toLowerCase(Locale.US).trim();

        if (m.startsWith("audio/mp4a.40.")) {
            int profile = parseAacProfile(m);
            return new AudioConfig("audio/mp4a-latm", profile);
        }

        if (m.equals("audio/aac-lc") || m.equals("audio/aac")) {
            return new AudioConfig("audio/mp4a-latm", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }

        if (m.equals("audio/mp4a-latm")) {
            return new AudioConfig("audio/mp4a-latm", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }

        // Reached only by non-AAC requests, including an empty one. It just logs and does not
        // change the result.
        if (prefersMp4) {
            Log.w(TAG, "Requested audio codec \"" + audioMimeFromJs + "\" may be not MP4-friendly.");
        }

        // Empty input becomes AAC LC. Any other unmatched value is returned in its original casing
        // with aacProfile 0.
        if (audioMimeFromJs.isEmpty()) return new AudioConfig("audio/mp4a-latm", MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        // keep as-is (maybe not available, but at least we respect the request)
        return new AudioConfig(audioMimeFromJs, 0);
    }

    static boolean hasEncoderFor(String mime) {
        // The match is exact apart from case, and any exception while listing codecs is treated as
        // no encoder.
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String t : info.getSupportedTypes()) {
                    if (t.equalsIgnoreCase(mime)) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Buffer-input variant: it uses flexible YUV420 input, the default encoder for the type, and
     * no vendor keys. Otherwise it uses the same rate, key-frame and colour settings as the
     * surface variant.
     */
    private MediaCodec createVideoEncoder(CodecConfig videoCfg, int width, int height, float frameRate, int videoBitrate, int iFrameSec) throws IOException {
        MediaCodec enc = MediaCodec.createEncoderByType(videoCfg.mime);

        MediaFormat vf = MediaFormat.createVideoFormat(videoCfg.mime, width, height);
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        vf.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        vf.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameSec);
        vf.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

        if (videoCfg.profile != 0) vf.setInteger(MediaFormat.KEY_PROFILE, videoCfg.profile);
        if (videoCfg.level != 0) vf.setInteger(MediaFormat.KEY_LEVEL, videoCfg.level);

        // Tags the stream as BT.709, limited-range SDR video.
        vf.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        vf.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        vf.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

        try {
            enc.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Throwable t) {
            // The caller never gets this codec, so it is released here.
            try { enc.release(); } catch (Throwable ignored) {}
            throw t;
        }
        return enc;
    }

    private MediaCodec createSurfaceEncoder(CodecConfig videoCfg, int width, int height, float frameRate, int videoBitrate, int iFrameSec) throws IOException {
        MediaCodec enc;

        // When no encoder for the type lists surface input, this falls back to the platform's
        // default encoder for the type.
        String hwEncName = findHardwareEncoder(videoCfg.mime);
        if (hwEncName != null) {
            enc = MediaCodec.createByCodecName(hwEncName);
        } else {
            enc = MediaCodec.createEncoderByType(videoCfg.mime);
        }

        MediaFormat vf = MediaFormat.createVideoFormat(videoCfg.mime, width, height);
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        vf.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        vf.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameSec);
        vf.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

        if (videoCfg.profile != 0) vf.setInteger(MediaFormat.KEY_PROFILE, videoCfg.profile);
        if (videoCfg.level != 0) vf.setInteger(MediaFormat.KEY_LEVEL, videoCfg.level);

        vf.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        vf.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        vf.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

        // These vendor-specific keys go through setIntegerQuietly, so a failing put cannot abort
        // configuration. The quantiser bounds allow P-frames a higher range (12–42) than I-frames
        // (10–38).
        setIntegerQuietly(vf, "vendor.qti-ext-enc-perceptual.enable", 0);
        setIntegerQuietly(vf, "vendor.qti-ext-enc-low-latency.enable", 1);

        setIntegerQuietly(vf, "vendor.qti-ext-enc-qp-range.min-i", 10);
        setIntegerQuietly(vf, "vendor.qti-ext-enc-qp-range.max-i", 38);
        setIntegerQuietly(vf, "vendor.qti-ext-enc-qp-range.min-p", 12);
        setIntegerQuietly(vf, "vendor.qti-ext-enc-qp-range.max-p", 42);

        final Surface surface;
        try {
            enc.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // Under the MediaCodec API, createInputSurface must be called after configure and
            // before the codec is started.
            surface = enc.createInputSurface();
        } catch (Throwable t) {
            // Released before the error goes on, as when GPU input fails below.
            try { enc.release(); } catch (Throwable ignored) {}
            throw t;
        }

        boolean ok = initGpuInput(surface, width, height, frameRate);
        // The encoder is released before throwing, so the constructor's catch only has to call
        // releaseGpuInput.
        if (!ok) {
            try { enc.release(); } catch (Throwable ignored) {}
            throw new IOException("enableSurfaceInput failed");
        }

        return enc;
    }

    static String findHardwareEncoder(String mime) {
        // Returns the first encoder, in list order, whose capabilities for the type include
        // COLOR_FormatSurface. No other property of the codec is checked.
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);

                // Prefer an encoder with surface input
                for (int f : caps.colorFormats) {
                    if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                        return info.getName();
                    }
                }
            }
        }
        return null;
    }

    static void setIntegerQuietly(MediaFormat f, String key, int value) {
        try {
            // Any exception from the put is swallowed, and the key is then simply absent.
            f.setInteger(key, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Container-driven audio mime fix-ups.
     */
    static String chooseAudioMime(String mimeFromConfig, ContainerType container) {
        // WebM: keep Opus/Vorbis, otherwise Opus, since WebM holds no AAC.
        if (container.webm) {
            // The comparisons are exact and case-sensitive, so only the platform constant strings
            // are kept.
            if (mimeFromConfig.equals(MediaFormat.MIMETYPE_AUDIO_OPUS) || mimeFromConfig.equals(MediaFormat.MIMETYPE_AUDIO_VORBIS)) {
                return mimeFromConfig;
            }
            return MediaFormat.MIMETYPE_AUDIO_OPUS;
        }

        if (container.ogg) {
            // Ogg: Vorbis/Opus typical.
            if (mimeFromConfig.equals(MediaFormat.MIMETYPE_AUDIO_OPUS)) return MediaFormat.MIMETYPE_AUDIO_OPUS;
            // Any request other than Opus, including AAC, becomes Vorbis for Ogg paths.
            return MediaFormat.MIMETYPE_AUDIO_VORBIS;
        }

        // 3GP: keep AMR-WB or AMR-NB, otherwise AAC.
        if (container.gp3) {
            // Anything else, including AAC input, becomes AAC.
            if (mimeFromConfig.equals(MediaFormat.MIMETYPE_AUDIO_AMR_WB) || mimeFromConfig.equals(MediaFormat.MIMETYPE_AUDIO_AMR_NB)) return mimeFromConfig;
            return MediaFormat.MIMETYPE_AUDIO_AAC;
        }

        // Default to AAC.
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    static String chooseVideoMime(String mimeFromConfig, ContainerType container) {
        // Webm: Use VP8 or VP9.
        if (container.webm) {
            // Any string starting with the VP9 type keeps VP9. Everything else, including AVC or
            // HEVC, becomes VP8.
            if (mimeFromConfig.startsWith(MediaFormat.MIMETYPE_VIDEO_VP9)) return MediaFormat.MIMETYPE_VIDEO_VP9;
            return MediaFormat.MIMETYPE_VIDEO_VP8;
        }

        // Ogg: no video encoder is chosen.
        if (container.ogg) {
            return null; // null = unsupported
        }

        // MP4: keep HEVC or AVC, otherwise AVC.
        if (container.mp4) {
            // The exact match works because parseCodecConfig has already turned the h264 and h265
            // aliases into the avc and hevc names.
            if (mimeFromConfig.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) || mimeFromConfig.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                return mimeFromConfig;
            }
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        }

        // Otherwise choose H.263 if 3gp, else H.264
        if (container.gp3) {
            // A .3gp path keeps H.263 only when it was asked for exactly; otherwise it gets AVC.
            if (mimeFromConfig.equals(MediaFormat.MIMETYPE_VIDEO_H263)) return MediaFormat.MIMETYPE_VIDEO_H263;
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        }

        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    static boolean isAacMime(String m) {
        // MIMETYPE_AUDIO_AAC is "audio/mp4a-latm". Both names are compared ignoring case.
        return MediaFormat.MIMETYPE_AUDIO_AAC.equalsIgnoreCase(m) || "audio/aac-lc".equalsIgnoreCase(m);
    }

}
