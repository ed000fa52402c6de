/*
 * Draws one bitmap as a textured rectangle on a GLSurfaceView, using GLES20 with a shader program
 * when the constructor gets version 2 and the GL10 fixed pipeline for any other value.
 * onSurfaceCreated picks the matching helper and creates the single texture, and onSurfaceChanged
 * records the surface size. Each onDrawFrame binds that texture, lets the subclass run
 * updateImage, and has the helper draw the quad at mDstRect. setTexImage copies a bitmap into a
 * square backing bitmap, uploads it to the bound texture, and rebuilds the helper's vertex and
 * texture-coordinate buffers. onSurfaceCreated must run before onDrawFrame or setTexImage, because
 * both use mHelper.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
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
	// define
	private static final boolean USE_OES = false;	//OES_EGL_image_externalは未使用。
	/**
	 * When true, setTexImage doubles the texture side, starting from TEX_SIZE, until the bitmap
	 * fits.
	 */
	private static final boolean POWER_OF_2_TEX_SIZE = true;	//setTexImageでglTexImage2Dを使うときの仕様
	/**
	 * Starting side length of the backing texture, so a bitmap up to 512x512 needs no growth.
	 */
	private static final int TEX_SIZE = 512;
	//
	private static final String TAG = "GLTextureDrawer";
	/**
	 * A value of 2 selects the GLES20 path; every other value takes the GL10 path.
	 */
	protected int mVersion;
	/** テクスチャを保持するバッファ。 */
	private Bitmap mTexBitmap;
	/**
	 * Side length of the square mTexBitmap; it stays 0 until the first accepted setTexImage.
	 */
	private int mTexSize;
	/**
	 * Draws into mTexBitmap and is replaced whenever mTexBitmap is replaced.
	 */
	private Canvas mTexCanvas;
	/**
	 * Holds left, top, width and height in pixels with the origin at the top left, as filled in by
	 * setRect.
	 */
	protected float[] mDstRect = new float[4];
	protected int mSurfaceWidth;
	protected int mSurfaceHeight;
	/**
	 * Texture name from createTexture, bound again at the start of every frame.
	 */
	private int mTextureId;
	protected int[] mSrcRect = new int[4];
	/**
	 * Holds a Helper1 or Helper2 from onSurfaceCreated and is null until then.
	 */
	private Helper mHelper;
	
	public GLTextureDrawer(int version) {
		mVersion = version;
	}
	
	public void onDrawFrame(GL10 gl) {
		if (mVersion != 2) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		} else {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
		}
		// The texture is bound before this call because setTexImage uploads into whatever texture
		// is currently bound.
		updateImage(gl);
		if (mVersion == 1 && USE_OES) {
		}
		//glDrawTex
		mHelper.drawTex(gl, mDstRect[0], mDstRect[1], 0f, mDstRect[2], mDstRect[3]);
	}
	abstract protected void updateImage(GL10 gl);
	
	/**
	 * Version 1 projects pixels directly, with the origin at the bottom left. Version 2 has no
	 * projection and converts pixels in createVertices, using the size stored here.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Version 2 uses this size in setTexImage to turn pixels into clip space, and
		// Helper1.drawTex uses the height to flip y.
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		if (mVersion != 2) {
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// For example, on a 1080x1920 surface a vertex at x=540, y=960 lands in the centre.
			GLU.gluOrtho2D(gl, 0.0f, width, 0.0f, height);
		} else {
			GLES20.glViewport(0, 0, width, height);
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (mVersion != 2) {
			// Helper2's constructor compiles shaders, so helpers are created here, where the GL
			// context exists.
			mHelper = new Helper1();
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glDisable(GL10.GL_DITHER);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		} else {
			mHelper = new Helper2();
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glDisable(GLES20.GL_DITHER);
			GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		}
		// The texture is created after the helper but before any frame, so mTextureId is valid in
		// onDrawFrame.
		createTexture(gl);
	}
	
	/**
	 * For example, a 640x480 bitmap grows the side from 512 to 1024 and gives texture ratios of
	 * 0.625 and 0.46875. A 3000-wide bitmap goes 512, 1024, 2048, 4096 and returns, but only after
	 * setRect has already changed mDstRect.
	 */
	protected void setTexImage(GL10 gl, Bitmap bitmap, RectF dstRect) {
		setRect(dstRect);
		// The backing bitmap is reused whenever it is large enough, so it only grows and never
		// shrinks.
		if (mTexBitmap == null || mTexSize < bitmap.getWidth() || mTexSize < bitmap.getHeight()) {
			int texSize = TEX_SIZE;
			// 2のべき乗サイズのうち、画像以上の最小サイズを求める。
			while (texSize < bitmap.getWidth() || texSize < bitmap.getHeight()) {
				texSize *= POWER_OF_2_TEX_SIZE ? 2 : 1;
			}
			// 画像サイズがテクスチャサイズの上限を超えている場合は表示をやめる。上限は2048に決め撃ちしている。
			if (2048 < texSize) {
				return;
			}
			mTexSize = texSize;
			mTexBitmap = Bitmap.createBitmap(mTexSize, mTexSize, Bitmap.Config.ARGB_8888);
			mTexCanvas = new Canvas(mTexBitmap);
		}
		// The bitmap is drawn at the origin over the old content. The texture coordinates sample
		// only its own width and height.
		mTexCanvas.drawBitmap(bitmap, 0.f, 0.f, null);
		// The whole square backing bitmap is uploaded. GL_TEXTURE_2D has the same value in both
		// APIs, so this call serves both versions.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTexBitmap, 0);

		// Version 2 has no projection, so the vertex positions themselves must carry the
		// rectangle; version 1 moves its unit quad with matrices in drawTex.
		if (mVersion == 2) {
			mHelper.createVertices(mDstRect[0], mDstRect[1], mDstRect[2], mDstRect[3], mSurfaceWidth, mSurfaceHeight);
		}
		if (mVersion == 1) {
		}
		mHelper.createTexCoords(bitmap.getWidth(), bitmap.getHeight(), mTexSize);
	}

	/**
	 * Converts the RectF into left, top, width and height, the form that drawTex and
	 * createVertices take.
	 */
	private void setRect(RectF dstRect) {
		mDstRect[0] = dstRect.left;
		mDstRect[1] = dstRect.top;
		mDstRect[2] = dstRect.width();
		mDstRect[3] = dstRect.height();
	}
	
	/**
	 * Generates one texture, binds it to unit 0 and sets linear filtering with repeat wrapping;
	 * the texture stays bound afterwards.
	 */
	private void createTexture(GL10 gl) {
		int ids[] = new int[1];
		if (mVersion == 2) {
			GLES20.glGenTextures(1, ids, 0);
		} else {
			gl.glGenTextures(1, ids, 0);
		}
		mTextureId = ids[0];
		if (mVersion == 2) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			//LINEAR
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		} else {
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		}
	}

	/**
	 * Holds the vertex and texture-coordinate buffers that both drawing paths read. The defaults
	 * are a full-screen quad in triangle-strip order: bottom-left, top-left, bottom-right,
	 * top-right. The bitmap's first row is uploaded at t=0 and is paired with the top vertices, so
	 * the image appears upright.
	 */
	private abstract class Helper {
		protected final float[] VERTICES = {
				-1f,-1f,0f, 
				-1f,+1f,0f, 
				+1f,-1f,0f, 
				+1f,+1f,0f};
		protected final float[] TEXCOORDS = {
				0f,1f, 
				0f,0f, 
				1f,1f, 
				1f,0f}; 
		/**
		 * Direct, native-order buffers that are replaced rather than edited in place when the
		 * rectangle or ratios change.
		 */
		protected FloatBuffer mVertexBuffer;
		protected FloatBuffer mTexcoordBuffer;
		
		public Helper() {
			// Copy the vertex data
			mVertexBuffer = createBuffer(VERTICES);
			mTexcoordBuffer = createBuffer(TEXCOORDS);
		}
				
		/**
		 * The last clip-space edges, compared on each call so that unchanged rectangles skip
		 * allocating a new buffer.
		 */
		private float mLeft;
		private float mTop;
		private float mRight;
		private float mBottom;
		/**
		 * The last texture ratios, starting at 0 so that the first real bitmap always rebuilds the
		 * buffer.
		 */
		protected float mHRatio;
		protected float mVRatio;
		
		/**
		 * Converts pixels to clip space. For example, on a 1000x800 surface a rect at 250,200 of
		 * size 500x400 gives left -0.5 and right 0.5; top is 200/800*2-1 = -0.5, flipped to 0.5,
		 * and bottom is 0.5, flipped to -0.5.
		 */
		public void createVertices(float left, float top, float width, float height, int viewWidth, int viewHeight) {
			float right = left + width;
			float bottom = top + height;
			left = left / viewWidth * 2f - 1f;
			top = top / viewHeight * 2f - 1f;
			right = right / viewWidth * 2f - 1f;
			bottom = bottom / viewHeight * 2f - 1f;
			// 上下反転する
			top = -top;
			bottom = -bottom;
			//rectに変更があった場合のみ更新する。
			if (left != mLeft || 
				top != mTop || 
				right != mRight || 
				bottom != mBottom) {
				mLeft = left;
				mTop = top;
				mRight = right;
				mBottom = bottom;
				// Uses the same corner order as the default VERTICES, so the texture coordinates
				// still match their corners.
				float[] VERTICES = new float[] { 
						mLeft,mBottom, 0f, 
						mLeft, mTop, 0f, 
						mRight,mBottom, 0f,
						mRight, mTop, 0f};
				mVertexBuffer = createBuffer(VERTICES);
			}
		}
		
		/**
		 * Samples only the part of the square texture that the bitmap covers; for example, 640x480
		 * in 1024 gives s up to 0.625 and t up to 0.46875.
		 */
		public void createTexCoords(int width, int height, int texSize) {
			float hRatio = (float)width / texSize;
			float vRatio = (float)height / texSize;
			if (hRatio != mHRatio ||
				vRatio != mVRatio) {
				//テクスチャを更新する。
				mHRatio = hRatio;
				mVRatio = vRatio;
				float[] TEXCOORDS = new float[] { 
						0f, vRatio, 
						0f, 0f,
						mHRatio, vRatio,
						mHRatio, 0f};
				mTexcoordBuffer = createBuffer(TEXCOORDS);
			}
		}

		protected FloatBuffer createBuffer(float[] points) {
			// Four bytes per float, in direct memory and native byte order, as GL reads client
			// arrays.
			FloatBuffer res = ByteBuffer.allocateDirect(4 * points.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
			// The position is rewound to 0 so that GL reads from the first element.
			res.put(points).position(0);
			return res;
		}
		
		public abstract void drawTex(GL10 gl, float x, float y, float z, float width, float height);
		
		/**
		 * シェーダをコンパイルするメソッド
		 * @param shaderType シェーダタイプ GLES20.GL_VERTEX_SHADER or GL20.GL_FRAGMENT_SHADER
		 * @param shaderCode シェーダ文字列
		 * @return 成功時 -1以外 失敗時 -1
		 */
		protected int compileShader(int shaderType, String shaderCode) {
			int shader = GLES20.glCreateShader(shaderType); // シェーダオブジェクトの作成
			GLES20.glShaderSource(shader, shaderCode); // シェーダのソースコードを送信
			GLES20.glCompileShader(shader); // シェーダのコンパイル
			int[] info = new int[1];
			// コンパイルログがある場合は出力
			GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, info, 0);
			if (info[0] > 0) {
				String log = GLES20.glGetShaderInfoLog(shader);
				Log.e(TAG, "Shader compile log:" + log);
			}
			// コンパイル成否をチェック
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, info, 0);
			// On failure the shader object is deleted and -1 is returned in place of its name.
			if (info[0] == 0) {
				// エラーの場合は-1を返す
				Log.e(TAG, "Couldn't compile shader");
				GLES20.glDeleteShader(shader);
				shader = -1;
			}
			return shader;
		}
	}

	/**
	 * Draws through the fixed pipeline, keeping the unit quad and placing it with model-view
	 * transforms from pixel arguments.
	 */
	private class Helper1 extends Helper {

		/* (非 Javadoc)
		 * @see jp.co.dradania.EXILIMRemoteCore.GLTextureDrawer.Helper#drawTex(javax.microedition.khronos.opengles.GL10, float, float, float, float, float)
		 */
		@Override
		public void drawTex(GL10 gl, float x, float y, float z, float width, float height) {
			// Maps the -1..+1 quad to x..x+width. Moving by 1 gives 0..2, scaling by width/2 gives
			// 0..width, and moving by x gives x..x+width. The calls apply to vertices in reverse
			// order. y counts from the top, and the projection from the bottom.
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// For example, with a surface height of 800 and y=200, height=400, the bottom edge
			// goes to 800-200-400 = 200 from the bottom.
			gl.glTranslatef(x, mSurfaceHeight - y - height, z);
			gl.glScalef(width / 2f, height / 2f, 1f);
			gl.glTranslatef(1f, 1f, 0f);

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexcoordBuffer);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);

			// Twelve vertex floats divided by three components gives 4 vertices.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES.length/3);

			// Client arrays are switched off again so that they stay enabled only during this
			// draw.
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}

	}

	/**
	 * Uses a pass-through vertex shader, because createVertices already puts positions in clip
	 * space, so drawTex ignores its position and size arguments.
	 */
	private class Helper2 extends Helper {
		// 頂点シェーダ
		private final static String VERTEX_SHADER =
				"attribute vec4 position;" +
				"attribute vec2 texcoord;" +
				"varying vec2 texcoordVarying;" +
				"void main(){" +
					"gl_Position = position;" +
					"texcoordVarying = texcoord;" +
				"}";

		// フラグメントシェーダ
		private final static String FRAGMENT_SHADER =
				"precision mediump float;" +
				"varying vec2 texcoordVarying;" +
				"uniform sampler2D texture;" +
				"void main(){" +
				"gl_FragColor = texture2D(texture, texcoordVarying);" +
				"}"; // glsl形式の文字列で


		/**
		 * Set to 0 when linking fails.
		 */
		private int mProgram;
		private int mShPosition;
		private int mShTexcoord;
		private int mShTexture;

		public Helper2() {
			super();

			int vshader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
			int fshader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
			// プログラムの作成、コンパイル済みのシェーダを登録
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, vshader);
			GLES20.glAttachShader(mProgram, fshader);
			GLES20.glLinkProgram(mProgram);
			// プログラムのの info log出力、リンク成否チェック
			int[] link = new int[1];
			GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, link, 0);
			if (link[0] != GLES20.GL_TRUE) {
				Log.e(TAG, "Could not link program: ");
				Log.e(TAG, GLES20.glGetProgramInfoLog(mProgram));
				GLES20.glDeleteProgram(mProgram);
				mProgram = GLES20.GL_ZERO;
			}
			mShPosition = GLES20.glGetAttribLocation(mProgram, "position"); // 頂点座標をシェーダから受け取るハンドルを取得
			mShTexcoord = GLES20.glGetAttribLocation(mProgram, "texcoord");
			mShTexture = GLES20.glGetUniformLocation(mProgram, "texture");
			// The program stays in use after construction, so drawTex does not select it again.
			GLES20.glUseProgram(mProgram); // プログラムオブジェクトをOpenGLのステートに組み込む。
		}

		/**
		 * @param gl
		 * @param x pixel
		 * @param y pixel
		 * @param z
		 * @param width pixel
		 * @param height pixel
		 */
		public void drawTex(GL10 gl, float x, float y, float z, float width, float height) {
			// Points the sampler at texture unit 0, where onDrawFrame bound the texture.
			GLES20.glUniform1i(mShTexture, 0);
			//頂点配列を利用する領域のみを有効化
			GLES20.glEnableVertexAttribArray(mShTexcoord);
			GLES20.glVertexAttribPointer(mShTexcoord, 2, GLES20.GL_FLOAT, false, 0, mTexcoordBuffer);
			GLES20.glEnableVertexAttribArray(mShPosition);
			GLES20.glVertexAttribPointer(mShPosition, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);

			// Four vertices drawn as a strip make the two triangles of the rectangle.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES.length/3);
			// 利用した領域は明示的に無効化する
			GLES20.glDisableVertexAttribArray(mShPosition);
			GLES20.glDisableVertexAttribArray(mShTexcoord);
		}
	}
}
