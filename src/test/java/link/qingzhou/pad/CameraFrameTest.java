/*
 * Checks that the private YUV_420_888toNV21_V2 methods in VerifyUserUtils and CaptureUtils turn a
 * 4x2 YUV_420_888 image into NV21 when the chroma buffers are read-only. The image is built by
 * hand: a Y plane of eight bytes, and U and V planes that are views onto one four-byte array. Both
 * chroma planes have a pixel stride of 2. The expected output is the Y bytes followed by V,U
 * pairs.
 */
package link.qingzhou.pad;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.graphics.ImageFormat;
import android.media.Image;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Camera frames to NV21 for face detection and capture. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraFrameTest {

    /**
     * Returns a plane exposing just the given buffer, row stride and pixel stride.
     */
    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() {
                return rowStride;
            }

            public int getPixelStride() {
                return pixelStride;
            }

            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    /** A 4x2 frame whose U and V planes share one read-only interleaved V,U buffer. */
    private static Image readOnlyFrame() {
        // Laid out as V0, U0, V1, U1: V at even positions, U at odd positions.
        byte[] vu = {10, 20, 11, 21};
        // The U plane is a slice from offset 1 reading 20, 11, 21, and stride 2 picks 20 and 21.
        // The V plane starts at 0 and picks 10 and 11. Both planes are read-only, so calling
        // array() on them would throw ReadOnlyBufferException and the converter must read them
        // through the buffer.
        Image.Plane[] planes = {
                plane(ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}), 4, 1),
                plane(ByteBuffer.wrap(vu, 1, 3).slice().asReadOnlyBuffer(), 4, 2),
                plane(ByteBuffer.wrap(vu).asReadOnlyBuffer(), 4, 2)};
        return new Image() {
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            public int getWidth() {
                return 4;
            }

            public int getHeight() {
                return 2;
            }

            public long getTimestamp() {
                return 0;
            }

            public int getTransform() {
                return 0;
            }

            public int getScalingMode() {
                return 0;
            }

            public Image.Plane[] getPlanes() {
                return planes;
            }

            public void close() {
            }
        };
    }

    @Test
    public void aReadOnlyChromaBufferIsCopiedPixelByPixel() throws Exception {
        for (Class<?> owner : new Class<?>[]{VerifyUserUtils.class, CaptureUtils.class}) {
            // The method is private and static, so it is reached through reflection and invoked
            // with a null receiver.
            Method convert = owner.getDeclaredMethod("YUV_420_888toNV21_V2", Image.class);
            convert.setAccessible(true);
            // Expected output is Y 1–8, then V,U pairs 10,20 and 11,21, as NV21 orders them. The
            // class name labels which converter failed.
            assertArrayEquals(owner.getSimpleName(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21},
                    (byte[]) convert.invoke(null, readOnlyFrame()));
        }
    }
}
