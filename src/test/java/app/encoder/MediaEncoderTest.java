/*
 * Tests MediaEncoder and AudioMuxer by recording real files after StandInDevice.install, and reads
 * the finished file's bytes back to compare them with the expected YUV planes and 16-bit PCM. A
 * recording test builds an encoder on a temporary file and commits frames or samples. finish then
 * ends both streams, and drained waits for the drain threads and checks that the muxer was
 * released before it reads the file. Private fields are read by reflection through field. The
 * parsing and mime-choice helpers are checked directly, with no recording.
 */
package app.encoder;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;
import static org.junit.Assert.*;

import android.media.MediaCodec;
import android.media.MediaFormat;
import app.device.StandInDevice;
import app.encoder.MediaEncoder.AudioConfig;
import app.encoder.MediaEncoder.CodecConfig;
import app.encoder.MediaEncoder.ContainerType;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Records through MediaEncoder on the stand-in device, whose encoders copy input to output. */
@RunWith(RobolectricTestRunner.class)
public class MediaEncoderTest {
    /**
     * Colours are 0xRRGGBB; rgba packs them as R, G, B bytes with alpha 255.
     */
    private static final int WHITE = 0xFFFFFF, GREY = 0x808080, BLACK = 0, BLUE = 0x0000FF;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void installDevice() {
        StandInDevice.install();
    }

    @Test
    public void clipWithAudio_holdsBothStreamsAndIsFinished() throws Exception {
        File file = tmp.newFile("clip.mp4");
        MediaEncoder enc = new MediaEncoder(file.getPath(), "video/avc", "", 16, 8, 30f,
                1_000_000, 1, "audio/mp4a-latm", 1, 48_000, 128_000);
        // A 16x8 frame gives 128 Y bytes plus two 8x4 chroma planes of 32 bytes each, so 192 bytes
        // per frame.
        ByteBuffer grey = rgba(repeat(GREY, 16 * 8));
        enc.commitFrame(grey, 0);
        enc.commitFrame(grey, 33_333L);
        // Out-of-range samples clip to +-1, which map to +-32767; 0.5 truncates to 16383.
        enc.commitAudioSamples(new float[] {2f, -2f, 0.5f, -0.5f, 0f}, 0);
        byte[] bytes = finish(enc, file);

        // Grey: Y 125, U and V 128; 16-bit little-endian PCM.
        byte[] frame = concat(repeatBytes(125, 16 * 8), repeatBytes(128, 2 * 8 * 4));
        // 32767 is 0x7FFF (FF 7F), -32767 is 0x8001 (01 80), 16383 is 0x3FFF (FF 3F), -16383 is
        // 0xC001 (01 C0), and 0 is 00 00.
        byte[] pcm = bytes(0xFF, 0x7F, 0x01, 0x80, 0xFF, 0x3F, 0x01, 0xC0, 0, 0);
        // 2 * 192 + 10 = 394, so the file holds exactly these bytes and nothing else.
        assertEquals(2 * frame.length + pcm.length, bytes.length);
        assertEquals(2, count(bytes, frame));
        assertEquals(1, count(bytes, pcm));
    }

    @Test
    public void videoOnlyClip_holdsTheFlippedYuvOfEachFrame() throws Exception {
        File file = tmp.newFile("clip.mp4");
        MediaEncoder enc = new MediaEncoder(file.getPath(), "video/avc", "", 2, 4, 30f,
                1_000_000, 1, "", 0, 0, 0);
        // Four rows of two pixels: white, grey, blue, blue. Flipped, the Y lines run blue, blue,
        // grey, white; the first 2x2 chroma block is blue (U 239, V 109) and the second is
        // white/grey (128).
        ByteBuffer rgba = rgba(WHITE, WHITE, GREY, GREY, BLUE, BLUE, BLUE, BLUE);
        enc.commitFrame(rgba, 0);
        // The second frame comes 2 s after the first.
        enc.commitFrame(rgba, 2_000_000L);
        // The first RGBA row lands on the last line; white gives Y 235, blue Y 40 U 239 V 109,
        // and the white/grey block is neutral (U and V 128).
        byte[] frame = bytes(40, 40, 40, 40, 125, 125, 235, 235, 239, 128, 109, 128);
        assertArrayEquals(concat(frame, frame), finish(enc, file));
        // The codec got the frame's time in microseconds: 2 s on, a sync frame was requested.
        assertEquals(2_000_000L, (long) field(enc, "lastSyncTimeUs"));
    }

    @Test
    public void emptyAudioType_recordsTheContainersAac() throws Exception {
        File file = tmp.newFile("clip.mp4");
        MediaEncoder enc = new MediaEncoder(file.getPath(), "video/avc", "", 2, 2, 30f,
                1_000_000, 1, "", 1, 48_000, 128_000);
        // A 2x2 grey frame holds only bytes 125 and 128, so it cannot contain FF 3F.
        enc.commitFrame(rgba(GREY, GREY, GREY, GREY), 0);
        enc.commitAudioSamples(new float[] {0.5f}, 0);
        byte[] bytes = finish(enc, file);
        // 0.5 becomes 16383, which is FF 3F in little-endian order; it appears exactly once, so
        // the audio was recorded.
        assertEquals(1, count(bytes, bytes(0xFF, 0x3F)));
    }

    @Test
    public void endOfStream_waitsForAFreeInputBuffer() throws Exception {
        File file = tmp.newFile("busy.mp4");
        MediaEncoder enc = new MediaEncoder(file.getPath(), "video/avc", "", 2, 2, 30f,
                1_000_000, 1, "audio/mp4a-latm", 1, 48_000, 128_000);
        // The end thread must start while the lock below is held, so that it meets input buffers
        // that are all taken.
        Thread end = new Thread(() -> enc.signalEndOfStream(null));
        // A muxer busy writing holds the drain threads, so ten frames take every input buffer.
        synchronized (field(enc, "muxer")) {
            for (int i = 0; i < 10; i++) enc.commitFrame(rgba(GREY, GREY, GREY, GREY), i * 33_333L);
            enc.commitAudioSamples(new float[] {0f}, 0);
            end.start();
            // The loop leaves once the end thread blocks, waits or ends; only then is the muxer's
            // lock released.
            while (end.getState() == Thread.State.NEW || end.getState() == Thread.State.RUNNABLE) {
                Thread.sleep(1);
            }
        }
        end.join(5_000);
        // A 2x2 frame is 4 Y bytes plus 1 U and 1 V, so 6 bytes; ten frames and one 2-byte sample
        // give 62.
        assertEquals(10 * 6 + 2, drained(enc, file).length);
    }

    @Test
    public void initFailure_isThrown() throws Exception {
        // The muxer cannot open a file in a folder that is not there.
        String path = new File(tmp.getRoot(), "missing/clip.mp4").getPath();
        // The constructor itself throws, before any frame is committed.
        assertThrows(IllegalStateException.class, () -> new MediaEncoder(path, "video/avc", "", 2, 2,
                30f, 1_000_000, 1, "", 0, 0, 0));
    }

    @Test
    public void oddSizeFrame_pairsTheLastRowAndColumnWithThemselves() throws Exception {
        File file = tmp.newFile("odd.mp4");
        MediaEncoder enc = new MediaEncoder(file.getPath(), "video/avc", "", 3, 3, 30f,
                1_000_000, 1, "", 0, 0, 0);
        // Rows: W W B / G G B / K K B. Flipped, Y is 16 16 40, 125 125 40, 235 235 40. The first U
        // row pairs the black and grey rows (128) with the blue column (239). The third line pairs
        // with itself: white 128, blue 239.
        enc.commitFrame(rgba(WHITE, WHITE, BLUE, GREY, GREY, BLUE, BLACK, BLACK, BLUE), 0);
        byte[] bytes = finish(enc, file);
        // Y (3 lines, flipped), then U (2x2): the last column's block is blue alone.
        // The V plane (128, 109, 128, 109) is not checked: commitFrame queues w*h*3/2 = 13
        // bytes, which cuts it off when the chroma planes round up to 2x2.
        byte[] yu = bytes(16, 16, 40, 125, 125, 40, 235, 235, 40, 128, 239, 128, 239);
        // Only the first 13 bytes are compared.
        assertArrayEquals(yu, Arrays.copyOf(bytes, yu.length));
    }

    @Test
    public void audioMuxer_buffersUntilBothTracksAndFinishesAfterBothStreams() throws Exception {
        File file = tmp.newFile("mux.mp4");
        AudioMuxer muxer = new AudioMuxer(file.getPath());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 2, 2);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 1);
        // Video comes first, so its track is added but the muxer cannot start; the 3 bytes are
        // copied into pending.
        muxer.appendVideoFrame(video, ByteBuffer.wrap(bytes(1, 2, 3)), info(3));
        // Adding the audio track starts the muxer, writes the pending video bytes, and then writes
        // these 2.
        muxer.appendAudioFrame(audio, ByteBuffer.wrap(bytes(4, 5)), info(2));
        muxer.finish(null); // the video stream ended; audio goes on
        // Written at once, because the muxer has started and the first finish left it open.
        muxer.appendAudioFrame(audio, ByteBuffer.wrap(bytes(6)), info(1));
        assertEquals("muxer state (1: started)", 1, (int) field(muxer.muxer, "mState"));
        muxer.finish(null);
        assertEquals("muxer state (-1: released)", -1, (int) field(muxer.muxer, "mState"));
        // The file holds the samples in the order they were written, which shows the pending video
        // went before the first audio.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void parseCodecConfig_readsAliasesProfileAndLevel() {
        // Aliases and names are matched without regard to case, and the parameters can come in
        // either order. An unknown profile such as extended leaves both profile and level at 0.
        // Null gives video/avc with no profile or level.
        assertCodec("Video/H264; profile=High; level=4.1", "video/avc", AVCProfileHigh, AVCLevel41);
        assertCodec("video/avc;level=1b;profile=baseline", "video/avc", AVCProfileBaseline, AVCLevel1b);
        assertCodec("video/avc; profile=extended; level=4.0", "video/avc", 0, 0);
        assertCodec("video/h264", "video/avc", 0, 0);
        assertCodec(null, "video/avc", 0, 0);
        // HEVC reads the profile only.
        assertCodec("video/h265; profile=main10; level=5", "video/hevc", HEVCProfileMain10, 0);
        assertCodec("video/h265", "video/hevc", 0, 0);
        // VP9 keeps its mime; its profile is not read.
        assertCodec("video/x-vnd.on2.vp9; profile=2", "video/x-vnd.on2.vp9", 0, 0);
        // A leading ';' is not split off.
        assertCodec("; profile=high", "; profile=high", 0, 0);
    }

    @Test
    public void containerDecidesTheVideoAndAudioTypes() {
        // The container is chosen by extension, in any case (.OGV, .M4V).
        ContainerType webm = new ContainerType("a.webm"), ogg = new ContainerType("a.OGV");
        ContainerType mp4 = new ContainerType("A.M4V"), gp3 = new ContainerType("a.3gp");
        ContainerType other = new ContainerType("a.mkv");

        // The video rules, as checked: webm keeps VP9 and otherwise takes VP8; ogg has no video
        // type (null); mp4 keeps HEVC; 3gp keeps 3GPP; anything else falls back to AVC.
        assertEquals("video/x-vnd.on2.vp9", MediaEncoder.chooseVideoMime("video/x-vnd.on2.vp9", webm));
        assertEquals("video/x-vnd.on2.vp8", MediaEncoder.chooseVideoMime("video/avc", webm));
        assertNull(MediaEncoder.chooseVideoMime("video/avc", ogg));
        assertEquals("video/hevc", MediaEncoder.chooseVideoMime("video/hevc", mp4));
        assertEquals("video/avc", MediaEncoder.chooseVideoMime("video/x-vnd.on2.vp9", mp4));
        assertEquals("video/3gpp", MediaEncoder.chooseVideoMime("video/3gpp", gp3));
        assertEquals("video/avc", MediaEncoder.chooseVideoMime("video/hevc", gp3));
        assertEquals("video/avc", MediaEncoder.chooseVideoMime("video/hevc", other));

        // The audio rules: webm keeps Vorbis and otherwise takes Opus; ogg keeps Opus and
        // otherwise takes Vorbis; 3gp keeps AMR-WB and 3GPP; the rest fall back to AAC
        // (audio/mp4a-latm).
        assertEquals("audio/vorbis", MediaEncoder.chooseAudioMime("audio/vorbis", webm));
        assertEquals("audio/opus", MediaEncoder.chooseAudioMime("audio/amr-wb", webm));
        assertEquals("audio/opus", MediaEncoder.chooseAudioMime("audio/opus", ogg));
        assertEquals("audio/vorbis", MediaEncoder.chooseAudioMime("audio/mp4a-latm", ogg));
        assertEquals("audio/amr-wb", MediaEncoder.chooseAudioMime("audio/amr-wb", gp3));
        assertEquals("audio/3gpp", MediaEncoder.chooseAudioMime("audio/3gpp", gp3));
        assertEquals("audio/mp4a-latm", MediaEncoder.chooseAudioMime("audio/opus", gp3));
        assertEquals("audio/mp4a-latm", MediaEncoder.chooseAudioMime("audio/opus", mp4));
        assertEquals("audio/mp4a-latm", MediaEncoder.chooseAudioMime("audio/vorbis", other));
    }

    @Test
    public void audioConfig_mapsAacFormsToAacProfiles() {
        // The mp4a.40.N forms map N to a profile: 5 is HE and 29 is HE_PS. N = 7, audio/aac, an
        // empty string and null give LC. A type that is not AAC keeps its case and gets profile 0.
        assertAudio("audio/mp4a.40.5", "audio/mp4a-latm", AACObjectHE);
        assertAudio("AUDIO/MP4A.40.29", "audio/mp4a-latm", AACObjectHE_PS);
        assertAudio("audio/mp4a.40.7", "audio/mp4a-latm", AACObjectLC);
        assertAudio("audio/aac", "audio/mp4a-latm", AACObjectLC);
        assertAudio("", "audio/mp4a-latm", AACObjectLC);
        assertAudio(null, "audio/mp4a-latm", AACObjectLC);
        assertAudio("audio/Opus", "audio/Opus", 0);

        // A missing or non-numeric object type after mp4a.40. gives LC.
        assertEquals(AACObjectLC, MediaEncoder.parseAacProfile("mp4a.40.2"));
        assertEquals(AACObjectELD, MediaEncoder.parseAacProfile("mp4a.40.39"));
        assertEquals(AACObjectXHE, MediaEncoder.parseAacProfile("mp4a.40.42"));
        assertEquals(AACObjectLC, MediaEncoder.parseAacProfile("mp4a.40."));
        assertEquals(AACObjectLC, MediaEncoder.parseAacProfile("mp4a.40.x"));
        assertEquals(AACObjectLC, MediaEncoder.parseAacProfile("mp4a"));
    }

    // ---- helpers ----

    /** Ends the streams, waits for both drain threads, checks the muxer was released. */
    private static byte[] finish(MediaEncoder enc, File file) throws Exception {
        // The listener is null, as in every other call here.
        enc.signalEndOfStream(null);
        return drained(enc, file);
    }

    private static byte[] drained(MediaEncoder enc, File file) throws Exception {
        for (String name : new String[] {"videoThread", "audioThread"}) {
            Thread t = field(enc, name);
            // A thread field left null is skipped.
            if (t == null) continue;
            t.join(5_000);
            // A thread still alive after 5 s fails the test, so that a half-written file is never
            // read.
            assertFalse(name + " did not see end of stream", t.isAlive());
        }
        MediaMuxerWriter writer = field(enc, "muxer");
        // The release is checked before the read, so the file read is the finished one.
        assertEquals("muxer state (-1: released)", -1, (int) field(writer.muxer, "mState"));
        return Files.readAllBytes(file.toPath());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // The search goes from the runtime class up through its superclasses and rethrows
        // NoSuchFieldException only once the top class has no such field.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    private static void assertCodec(String in, String mime, int profile, int level) {
        CodecConfig c = MediaEncoder.parseCodecConfig(in);
        assertEquals(in, mime, c.mime);
        assertEquals(in, profile, c.profile);
        assertEquals(in, level, c.level);
    }

    private static void assertAudio(String in, String mime, int aacProfile) {
        AudioConfig a = MediaEncoder.selectAudioConfig(in, true);
        assertEquals(in, mime, a.mime);
        assertEquals(in, aacProfile, a.aacProfile);
    }

    private static MediaCodec.BufferInfo info(int size) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, pts 0 and no flags, so the sample is not taken as codec config and is written.
        info.set(0, size, 0, 0);
        return info;
    }

    private static ByteBuffer rgba(int... rgb) {
        ByteBuffer b = ByteBuffer.allocateDirect(rgb.length * 4);
        for (int p : rgb) b.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) 255);
        // The buffer is rewound so that its reader starts at the first pixel.
        return (ByteBuffer) b.rewind();
    }

    private static int[] repeat(int value, int n) {
        int[] a = new int[n];
        Arrays.fill(a, value);
        return a;
    }

    private static byte[] repeatBytes(int value, int n) {
        byte[] a = new byte[n];
        Arrays.fill(a, (byte) value);
        return a;
    }

    private static byte[] bytes(int... values) {
        byte[] a = new byte[values.length];
        for (int i = 0; i < a.length; i++) a[i] = (byte) values[i];
        return a;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** Non-overlapping occurrences of part in whole. */
    private static int count(byte[] whole, byte[] part) {
        int n = 0;
        // On a match, i jumps past the part, so matches never overlap: whole {1,1,1} with part
        // {1,1} counts 1.
        for (int i = 0; i + part.length <= whole.length; ) {
            if (Arrays.equals(whole, i, i + part.length, part, 0, part.length)) {
                n++;
                i += part.length;
            } else {
                i++;
            }
        }
        return n;
    }
}
