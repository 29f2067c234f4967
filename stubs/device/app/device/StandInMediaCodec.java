/*
 * A stand-in for a device's video encoder input, not a real encoder: extends Robolectric's
 * ShadowMediaCodec so that getInputImage gives a planar YUV420 Image laid over the input buffer
 * (Y, then U, then V; pixel stride 1; row strides width and ceil(width / 2)), sized from the
 * configured format, and createInputSurface throws, as on a device without surface input.
 * Named in src/test/resources/robolectric.properties.
 */
package app.device;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        throw new IllegalStateException("stand-in device: no surface input");
    }

    /** Null for an audio codec or an index the caller has not dequeued. */
    @Implementation
    protected Image getInputImage(int index) {
        final ByteBuffer buffer = getBuffer(true, index);
        final MediaFormat format = getInputFormat();
        if (buffer == null || !format.containsKey(MediaFormat.KEY_WIDTH)) return null;
        return new YuvImage(buffer,
                format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    private static final class YuvImage extends Image {
        private final int width, height;
        private final Plane[] planes;

        YuvImage(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            final int chromaWidth = (width + 1) / 2;
            final int chromaSize = chromaWidth * ((height + 1) / 2);
            final int lumaSize = width * height;
            planes = new Plane[] {
                    plane(buffer, 0, lumaSize, width),
                    plane(buffer, lumaSize, chromaSize, chromaWidth),
                    plane(buffer, lumaSize + chromaSize, chromaSize, chromaWidth)};
        }

        private static Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
            final ByteBuffer view = buffer.duplicate();
            view.limit(offset + size).position(offset);
            final ByteBuffer bytes = view.slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }
}
