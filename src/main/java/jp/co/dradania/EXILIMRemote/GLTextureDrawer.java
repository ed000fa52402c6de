/*
 * Draws one bitmap as a textured rectangle on a GLSurfaceView, through either the OpenGL ES 1.x
 * fixed-function path or an ES 2.0 shader path, chosen by the version passed to the constructor.
 * onSurfaceCreated picks the matching helper, sets clear state and makes one texture.
 * onSurfaceChanged records the surface size that both helpers use to place the rectangle. Each
 * frame clears the screen, binds that texture and calls the subclass's updateImage, which can call
 * setTexImage to upload a bitmap and set its destination rectangle; the helper then draws the
 * quad. Bitmaps are copied into a square power-of-two bitmap, and the texture coordinates are
 * narrowed to the image's part of that square.
 */
package jp.co.dradania.EXILIMRemote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLTextureDrawer implements GLSurfaceView.Renderer {
    private static final String TAG = "GLTextureDrawer";
    /**
     * False, so every texture target below resolves to GL_TEXTURE_2D and the fragment shader uses
     * sampler2D.
     */
    private static final boolean USE_OES = false;
    /**
     * True, so images are copied into a square bitmap whose side starts at 512 and doubles as
     * needed, instead of being uploaded at their own size.
     */
    private static final boolean POWER_OF_2_TEX_SIZE = true;
    private static final int TEX_SIZE = 512;
    private Helper mHelper;
    protected int[] mSrcRect = new int[4];
    /**
     * Left, top, width and height of the destination in surface pixels, with y measured down from
     * the top; written by setTexImage.
     */
    protected float[] mDstRect = new float[4];
    private int mTextureId;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    private Bitmap mTexBitmap;
    private Canvas mTexCanvas;
    /**
     * Side length of mTexBitmap; it stays 0 until the first bitmap is created.
     */
    private int mTexSize;
    /**
     * 2 selects GLES20 and Helper2; any other value takes the GL10 path with Helper1.
     */
    protected int mVersion;

    public GLTextureDrawer(int version) {
        mVersion = version;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mVersion == 2) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        } else {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glActiveTexture(GL10.GL_TEXTURE0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
        }
        updateImage(gl);
        // z is always 0 here. Helper2 ignores these arguments and draws from the vertex buffer
        // built by createVertices.
        mHelper.drawTex(gl, mDstRect[0], mDstRect[1], 0, mDstRect[2], mDstRect[3]);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // These sizes feed the clip-space conversion in createVertices and the y flip in
        // Helper1.drawTex.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mVersion == 2) {
            GLES20.glViewport(0, 0, width, height);
        } else {
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // The projection is 0..width by 0..height with the origin at the bottom left. Helper1
            // converts the top-down y of the destination rectangle into these units.
            GLU.gluOrtho2D(gl, 0, width, 0, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The helper is built here because Helper2 compiles shaders, which needs a current GL
        // context. The helper and the texture are therefore rebuilt every time the surface is
        // created.
        if (mVersion == 2) {
            mHelper = new Helper2();
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glDisable(GL10.GL_DITHER);
            GLES20.glEnable(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D);
        } else {
            mHelper = new Helper1();
            gl.glClearColor(0, 0, 0, 1);
            gl.glDisable(GL10.GL_DITHER);
            gl.glEnable(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D);
        }
        createTexture(gl);
    }

    /**
     * Records dst, copies image into the shared bitmap and uploads it to the currently bound
     * texture. It then refreshes the vertices (ES 2 only) and the texture coordinates. The bitmap
     * is reallocated only when none exists or when image is wider or taller than it, so a smaller
     * image reuses the larger bitmap.
     */
    protected void setTexImage(GL10 gl, Bitmap image, RectF dst) {
        mDstRect[0] = dst.left;
        mDstRect[1] = dst.top;
        mDstRect[2] = dst.width();
        mDstRect[3] = dst.height();

        final boolean needCreate = (mTexBitmap == null
            || mTexSize < image.getWidth() || mTexSize < image.getHeight());
        if (POWER_OF_2_TEX_SIZE) {
            if (needCreate) {
                // Example: a 600x400 image gives 512, then 1024, and the loop stops. A 1000x2100
                // image reaches 4096 and returns below without any upload, which leaves the
                // previous bitmap and texture in place.
                int texSize = TEX_SIZE;
                while (texSize < image.getWidth() || texSize < image.getHeight()) {
                    texSize *= 2;
                }
                if (texSize > 2048)
                    return;
                mTexSize = texSize;
                mTexBitmap = Bitmap.createBitmap(texSize, texSize, Bitmap.Config.ARGB_8888);
                mTexCanvas = new Canvas(mTexBitmap);
            }
            // Drawn at the top-left without clearing first. Leftover pixels outside the image
            // stay, but the texture coordinates exclude them.
            mTexCanvas.drawBitmap(image, 0, 0, null);
        }
        // Uploads level 0 of the whole square, at texSize by texSize, on every call.
        GLUtils.texImage2D(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D, 0,
            POWER_OF_2_TEX_SIZE ? mTexBitmap : image, 0);

        // The ES 1 path positions the quad with matrices in Helper1.drawTex, so only ES 2 needs
        // clip-space vertices.
        if (mVersion == 2) {
            mHelper.createVertices(mDstRect[0], mDstRect[1], mDstRect[2], mDstRect[3],
                mSurfaceWidth, mSurfaceHeight);
        }
        if (POWER_OF_2_TEX_SIZE) {
            // Example: a 600x400 image in a 1024 square gives ratios of about 0.586 and 0.391.
            mHelper.createTexCoords(image.getWidth(), image.getHeight(), mTexSize);
        }
    }

    /**
     * Generates one texture name and binds it to unit 0. It sets repeat wrapping and linear
     * filtering with no mipmaps, so level 0 alone makes the texture complete.
     */
    private void createTexture(GL10 gl) {
        int textures[] = new int[1];
        if (mVersion == 2) {
            GLES20.glGenTextures(1, textures, 0);
        } else {
            gl.glGenTextures(1, textures, 0);
        }
        mTextureId = textures[0];
        if (mVersion == 2) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                mTextureId);
            GLES20.glTexParameteri(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            GLES20.glTexParameteri(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            GLES20.glTexParameteri(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        } else {
            gl.glActiveTexture(GL10.GL_TEXTURE0);
            gl.glBindTexture(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                mTextureId);
            gl.glTexParameterx(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterx(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            gl.glTexParameterx(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(USE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        }
    }

    /**
     * Called each frame while the texture is bound; implementations can call setTexImage here.
     */
    protected abstract void updateImage(GL10 gl);

    private abstract class Helper {
        /**
         * A -1..1 quad in triangle-strip order: bottom-left, top-left, bottom-right, top-right.
         */
        protected final float[] VERTICES = new float[] {
            -1, -1, 0,
            -1, +1, 0,
            +1, -1, 0,
            +1, +1, 0,
        };
        /**
         * t=1 pairs with the bottom vertices and t=0 with the top, because the bitmap's first row
         * is uploaded as t=0; this keeps the image upright.
         */
        protected final float[] TEXCOORDS = new float[] {
            0, USE_OES ? 0 : 1,
            0, USE_OES ? 1 : 0,
            1, USE_OES ? 0 : 1,
            1, USE_OES ? 1 : 0,
        };
        protected FloatBuffer mVertexBuffer;
        protected FloatBuffer mTexcoordBuffer;

        /**
         * Last clip-space edges, kept so that createVertices can skip rebuilding the buffer when
         * nothing changed.
         */
        private float mLeft, mTop, mRight, mBottom;
        protected float mHRatio, mVRatio;

        public Helper() {
            mVertexBuffer = createBuffer(VERTICES);
            mTexcoordBuffer = createBuffer(TEXCOORDS);
        }

        /**
         * Maps pixel coordinates to clip space as x/sw*2-1 and then negates y. Example: on a
         * 1080x1920 surface, x=0, y=480, width 1080 and height 960 give left -1, right 1, top 0.5
         * and bottom -0.5.
         */
        public void createVertices(float x, float y, float width, float height, int sw, int sh) {
            final float left = x / sw * 2 - 1;
            float top = y / sh * 2 - 1;
            final float right = (x + width) / sw * 2 - 1;
            float bottom = (y + height) / sh * 2 - 1;
            // Android座標をGL座標へ（左手系→右手系）
            top = -top;
            bottom = -bottom;
            if (left == mLeft && top == mTop && right == mRight && bottom == mBottom)
                return;
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
            // Same corner order as VERTICES, so the texture coordinates still match the corners.
            final float[] vertices = new float[] {
                mLeft, mBottom, 0,
                mLeft, mTop, 0,
                mRight, mBottom, 0,
                mRight, mTop, 0,
            };
            mVertexBuffer = createBuffer(vertices);
        }

        /**
         * Scales the coordinates so that only the image's region of the square is sampled. Top
         * vertices get t=0 and bottom vertices get t=vRatio.
         */
        public void createTexCoords(int width, int height, int texSize) {
            float hRatio = (float)width / texSize;
            float vRatio = (float)height / texSize;
            if (hRatio == mHRatio && vRatio == mVRatio)
                return;
            mHRatio = hRatio;
            mVRatio = vRatio;
            final float[] texcoords = new float[] {
                0, USE_OES ? 0 : mVRatio,
                0, USE_OES ? mVRatio : 0,
                mHRatio, USE_OES ? 0 : mVRatio,
                mHRatio, USE_OES ? mVRatio : 0,
            };
            mTexcoordBuffer = createBuffer(texcoords);
        }

        abstract public void drawTex(GL10 gl, float x, float y, float z, float width, float height);

        /**
         * GL reads this memory directly, so the buffer is direct and in native byte order, with 4
         * bytes per float. The position is reset to 0 so that reading starts at the first element.
         */
        protected FloatBuffer createBuffer(float[] vtexture) {
            FloatBuffer buffer;
            buffer = ByteBuffer.allocateDirect(vtexture.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(vtexture).position(0);
            return buffer;
        }

        /**
         * Logs the info log whenever it is non-empty, even after a successful compile. Returns the
         * shader handle, or -1 after deleting a shader that failed to compile.
         */
        protected int compileShader(int type, String shaderCode) {
            int shader;
            shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];

            GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, compiled, 0);
            if (compiled[0] > 0) {
                String error = GLES20.glGetShaderInfoLog(shader);
                Log.e(TAG, "Shader compile log:" + error);
            }

            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == GLES20.GL_FALSE) {
                Log.e(TAG, "Couldn't compile shader");
                GLES20.glDeleteShader(shader);
                shader = -1;
            }
            return shader;
        }
    }

    /**
     * Fixed-function drawing. Its vertex buffer stays as the -1..1 quad from the constructor, and
     * the model-view matrix places it.
     */
    private class Helper1 extends Helper {
        public void drawTex(GL10 gl, float x, float y, float z, float width, float height) {
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // Example: with a surface height of 1920, y=480 and height 960, the translation is
            // 480, so the quad covers 480..1440 measured from the bottom.
            gl.glTranslatef(x, mSurfaceHeight - y - height, z);
            // GL applies these transforms to vertices in reverse order. The -1..1 quad is shifted
            // to 0..2, scaled to 0..width, then moved so its top edge is y below the top.
            gl.glScalef(width / 2, height / 2, 1);
            gl.glTranslatef(1, 1, 0);

            // The client states are enabled only for this draw and disabled afterwards, so no
            // array state is left on.
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexcoordBuffer);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES.length / 3);

            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }

    /**
     * Shader drawing. The vertex shader passes positions through unchanged, so the placement comes
     * entirely from createVertices.
     */
    private class Helper2 extends Helper {
        private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;"
            + "attribute vec2 texcoord;"
            + "varying vec2 texcoordVarying;"
            + "void main()"
            + "{"
            + "gl_Position = position;"
            + "texcoordVarying = texcoord;"
            + "}";
        private static final String FRAGMENT_SHADER = ""
            + (USE_OES ? "#extension GL_OES_EGL_image_external : require" : "")
            + "precision mediump float;"
            + "varying vec2 texcoordVarying;"
            + "uniform "
            + (USE_OES ? "samplerExternalOES" : "sampler2D") + " texture;"
            + "void main()"
            + "{"
            + "gl_FragColor = texture2D(texture, texcoordVarying);"
            + "}";
        private int mProgram;
        private int mShPosition;
        private int mShTexcoord;
        private int mShTexture;

        /**
         * The program is made current once here; nothing in this class switches programs
         * afterwards.
         */
        public Helper2() {
            super();
            int vshader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fshader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vshader);
            GLES20.glAttachShader(mProgram, fshader);
            GLES20.glLinkProgram(mProgram);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: ");
                Log.e(TAG, GLES20.glGetProgramInfoLog(mProgram));
                GLES20.glDeleteProgram(mProgram);
                mProgram = 0;
            }

            mShPosition = GLES20.glGetAttribLocation(mProgram, "position");
            mShTexcoord = GLES20.glGetAttribLocation(mProgram, "texcoord");
            mShTexture = GLES20.glGetUniformLocation(mProgram, "texture");
            GLES20.glUseProgram(mProgram);
        }

        public void drawTex(GL10 gl, float x, float y, float z, float width, float height) {
            // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call in onDrawFrame.
            GLES20.glUniform1i(mShTexture, 0);

            GLES20.glEnableVertexAttribArray(mShTexcoord);
            GLES20.glVertexAttribPointer(mShTexcoord, 2, GLES20.GL_FLOAT, false, 0, mTexcoordBuffer);

            GLES20.glEnableVertexAttribArray(mShPosition);
            // The pointers are set on every draw so that buffers replaced by createVertices or
            // createTexCoords take effect.
            GLES20.glVertexAttribPointer(mShPosition, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(mShPosition);
            GLES20.glDisableVertexAttribArray(mShTexcoord);
        }
    }
}
