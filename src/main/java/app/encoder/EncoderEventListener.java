/*
 * The listener type that MediaMuxerWriter.finish and DualCodecEncoder.signalEndOfStream take.
 * Every caller passes null and nothing calls a member of it.
 */
package app.encoder;

public interface EncoderEventListener {
}
