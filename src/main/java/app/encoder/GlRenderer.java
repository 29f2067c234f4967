/*
 * Draws RGBA frames onto an encoder's input Surface with EGL14 and GLES 2.0, on the GL thread of
 * DualCodecEncoder.GlRenderThread. Each frame is uploaded into a texture that is drawn over the
 * whole surface, the presentation time is set on the EGL surface, and the buffers are swapped. A
 * failed EGL or GL step throws, so that the caller can leave the GPU path.
 */
package app.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The calls must come in this order: init, then any number of drawFrame, then release, all on one
 * thread. init makes the context current on the thread that calls it, and drawFrame never does so
 * again.
 */
final class GlRenderer {
    // With flip, texture row 0 (the buffer's first row) lands at the bottom of the picture, as on
    // the CPU path; without it, at the top.
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform float uFlip;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "    vTexCoord = vec2(aTexCoord.x, uFlip > 0.5 ? aTexCoord.y : 1.0 - aTexCoord.y);\n" +
            "}\n";

    /**
     * The texture is sampled unchanged, so the surface gets RGBA. uTexture is never set, so it
     * keeps its linked default of 0, which is GL_TEXTURE0, the unit drawFrame activates.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    // x, y, s, t for a triangle strip over the whole surface.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    private final Surface surface;
    /**
     * This is the surface's size, used for the viewport. A frame of another size is stretched over
     * it.
     */
    private final int width, height;

    /**
     * Each handle starts at its EGL "none" value, so release can tell what was created and still
     * works after init failed partway.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int program;
    private int texture;
    private int positionLoc, texCoordLoc, flipLoc;
    /**
     * This is a direct, native-order buffer, as GLES20's pointer calls need.
     */
    private FloatBuffer quad;

    GlRenderer(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    void init() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) throw new IllegalStateException("eglGetDisplay failed");
        final int[] version = new int[2];
        // The major version goes to index 0 and the minor to index 1; neither is used.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throwEglError("eglInitialize");

        // Eight bits per channel matches the GL_RGBA/UNSIGNED_BYTE upload. EGL_RECORDABLE_ANDROID
        // asks for a config that a video encoder's Surface can take.
        final int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] numConfigs = new int[1];
        // eglChooseConfig can succeed while matching nothing, so numConfigs is checked as well.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1) {
            throw new IllegalStateException("No recordable EGL config");
        }

        final int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // The context shares with no other context. Client version 2 matches the GLES20 calls.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) throwEglError("eglCreateContext");

        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) throwEglError("eglCreateWindowSurface");
        // The GL calls below need this context to be current on the calling thread.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) throwEglError("eglMakeCurrent");

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        final int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) throw new IllegalStateException("glLinkProgram: " + GLES20.glGetProgramInfoLog(program));
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        // The locations are read after linking, because linking assigns them.
        flipLoc = GLES20.glGetUniformLocation(program, "uFlip");

        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Linear filtering smooths the scaling between frame size and surface size. A non-mipmap
        // filter and CLAMP_TO_EDGE keep textures whose sides are not powers of two complete in
        // GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // 16 floats at 4 bytes each is 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        // This throws if any GL step above left an error flag set.
        checkGl("init");
    }

    void drawFrame(ByteBuffer rgba, int frameWidth, int frameHeight, boolean flipV, long ptsUs) {
        // The viewport covers the surface, not the frame; a 64x32 frame on a 128x64 surface is
        // drawn at double size.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // glTexImage2D reads from the buffer's position, so the buffer is rewound. It must hold
        // frameWidth * frameHeight * 4 bytes: 8192 for 64x32. Each call re-specifies the texture
        // at the frame's size.
        rgba.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        // The shader tests uFlip against 0.5, so 1 and 0 select the two orientations.
        GLES20.glUniform1f(flipLoc, flipV ? 1f : 0f);

        quad.position(0);
        // The stride is 16 bytes, four floats per vertex. Positions read floats 0 and 1; after
        // position(2), texture coordinates read floats 2 and 3.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLoc);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        // As a strip, the four vertices make two triangles that cover the whole clip square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGl("drawFrame");

        // The EGL presentation time is in nanoseconds.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, ptsUs * 1000L);
        // The presentation time must be set before the swap, because the swap hands this buffer to
        // the Surface with that time. 33,333 us becomes 33,333,000 ns.
        if (!EGL14.eglSwapBuffers(display, eglSurface)) throwEglError("eglSwapBuffers");
    }

    void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and context be destroyed now instead of staying
            // alive while current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Once the fields are reset, a second release does nothing.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Returns the shader id, or throws with the info log when compilation fails.
     */
    private static int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) throw new IllegalStateException("glCompileShader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    private static void throwEglError(String op) {
        // eglGetError reports the last EGL error on this thread, given in hex.
        throw new IllegalStateException(op + " failed: EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    private static void checkGl(String op) {
        final int error = GLES20.glGetError();
        // glGetError returns one error flag per call, so only the first pending one is reported.
        if (error != GLES20.GL_NO_ERROR) throw new IllegalStateException(op + ": GL error 0x" + Integer.toHexString(error));
    }
}
