/*
 * Streams live-view images from the camera over UDP and shows them on a SurfaceView or a
 * GLSurfaceView. A receive thread reads datagrams into pooled Packet buffers, groups them into
 * Frames by timestamp, and hands each completed Frame to a decoder thread through a blocking FIFO.
 * The decoder turns the Frame's bytes into a Bitmap and puts the Frame in a second FIFO, from
 * which a drawer takes the newest one and later returns it to the pool. A once-a-second timer
 * refreshes every RateCounter and lowers or raises the frame rate requested from the camera
 * according to how many frames were discarded. Frames and packets are owned by exactly one stage
 * at a time and must be released back to their pool once.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

public class LiveViewManager {
    private static final String TAG = "LiveViewManager";

    /**
     * Receive timeout in milliseconds; a timeout only makes receive() return so the loop tries
     * again.
     */
    private static final int SO_TIMEOUT = 5000;
    private static final boolean REQUEST_RETRANSMIT = false;
    private static final boolean TIMESTAMP_RECLOCK = false;
    /**
     * When true, startLive and endLive also start and stop the decoder thread.
     */
    private static final boolean USE_DECODE_THREAD = true;
    private static final boolean QUEUEING_DECODED_FRAME = true;
    private static final boolean REUSE_BITMAP = false;
    private static final boolean SHOW_STATICS = false;

    private RemoteApp mApplicationContext;
    private Timer mTimer;
    private Timer mTimer2;
    /**
     * Copy-on-write because the rate-control timer iterates this list while other threads add or
     * remove counters.
     */
    private List<RateCounter> mRateCounters = new CopyOnWriteArrayList<RateCounter>();
    private PacketReceiver mPacketReceiver;
    private FrameDrawer mFrameDrawer = new FrameDrawer();
    private FrameDecoder mFrameDecoder = new FrameDecoder();  
    /**
     * Counts every frame thrown away anywhere in the pipeline: FIFO drops, abandoned partial
     * frames and frames evicted from the reassembly cache.
     */
    private RateCounter mDropCounter = new RateCounter();
    /**
     * The golf app listens on its own port; the same port is used for binding, for the camera's
     * startLive request and for retransmit requests.
     */
    private int mUdpLiveViewImagePort;

    public LiveViewManager(RemoteApp applicationContext) {
        mApplicationContext = applicationContext;
        if (mApplicationContext.isGolfApp()) {
            mUdpLiveViewImagePort = CameraService.kUDPLiveImagePortForGolf;
        } else {
            mUdpLiveViewImagePort = CameraService.kUDPLiveImagePort;
        }
    }

    /**
     * Each call builds a new renderer, but all renderers read from the one shared decoder, so only
     * one should be active at a time.
     */
    public GLSurfaceView.Renderer getGLSurfaceViewRenderer(int version) {
        return mFrameDrawer.new GLSurfaceViewDrawer(version);
    }
    
    public SurfaceHolder.Callback getSurfaceHolderCallback() {
        return mFrameDrawer.new SurfaceViewDrawer();
    }

    /**
     * Starts the decoder first so a consumer is waiting before the receiver produces frames; the
     * receiver is created only once per session. The timer runs controlFrameRate immediately and
     * then every 1000 ms.
     */
    public void startLive() {
        mDropCounter.clear();
        mRateCounters.add(mDropCounter);

        if (USE_DECODE_THREAD) {
            mFrameDecoder.start();
        }

        if (mPacketReceiver == null) {
            mPacketReceiver = new PacketReceiver(mUdpLiveViewImagePort);      // start live view
            mPacketReceiver.start();
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {      // for frame rate control
            @Override
            public void run() {
                controlFrameRate();
            }
        }, 0, 1000);
    }

    /**
     * Stopping the receiver closes its socket, which ends its thread; that thread then tells the
     * camera to end live. Stopping the decoder joins its thread, so this call blocks until
     * decoding ends.
     */
    public void endLive() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimer2 != null) {
            mTimer2.cancel();
            mTimer2 = null;
        }

        if (mPacketReceiver != null) {
            mPacketReceiver.stop();
            mPacketReceiver = null;
        }

        if (USE_DECODE_THREAD) {
            mFrameDecoder.stop();
        }

        mRateCounters.remove(mDropCounter);
    }

    /**
     * Runs on the timer thread. Rates are recomputed first so the decision below sees this
     * second's numbers. With discards, the request becomes 30 minus the discard rate, e.g. 4.5
     * discards per second gives 25, and 30 or more gives 1. Without discards it climbs back toward
     * 30: requested 20 gives delta 10 and a new value of 25; 29 gives 30; 30 gives 31, clamped to
     * 30. With no receiver or no received frames yet, 30 is requested.
     */
    private void controlFrameRate() {
        if (mRateCounters != null) {
            for (RateCounter rateCounter : mRateCounters) {
                rateCounter.calcRate();
            }
        }
        CameraService cameraService = mApplicationContext.getCameraService();
        if (cameraService != null) {
            int fps = cameraService.getRequestFrameRate();
            if (mPacketReceiver != null && mPacketReceiver.getFrameRate() > 0) {
                if (mPacketReceiver.getDiscardRate() > 0) {
                    if (30.0f > mPacketReceiver.getDiscardRate()) {
                        fps = (int)(30.0f - mPacketReceiver.getDiscardRate());
                    } else {
                        fps = 1;
                    }
                } else {
                    int delta = (30 - fps); 
                    if (delta > 2) {
                        fps += (int)Math.floor(delta / 2.0);
                    } else {
                        fps += 1;
                    }
                }
            } else {
                fps = 30;
            }
            if (fps > 30) {
                fps = 30;
            }
            cameraService.setRequestFrameRate(fps);
        }
    }
    
    /**
     * set() only resets timestamp and sizes; the packet list and bitmap were already cleared when
     * the frame was recycled.
     */
    private Frame createFrame(long timestamp, int totalSize) {
        Frame frame = mFramePool.get();
        frame.set(timestamp, totalSize);
        return frame;
    }

    /**
     * Goes through the pool's recycle override, which also returns the frame's packets and
     * recycles its bitmap, so the frame's bitmap must not be drawn after this.
     */
    private void release(Frame frame) {
        mFramePool.recycle(frame);
    }

    /**
     * Called once the payload has been copied out (decode) or when the frame is recycled, so
     * packet buffers go back to the receiver quickly.
     */
    private void clearPackets(Frame frame) {
        LinkedList<Packet> packets = frame.getPackets();
        for (Packet packet : packets) {
            release(packet);
        }
        packets.clear();
    }

    private Packet createPacket() {
        return mPacketPool.get();
    }

    private void release(Packet packet) {
        mPacketPool.recycle(packet);
    }

    /**
     * Thread-shared free list; get and recycle lock on the pool because the receive, decode and
     * draw threads all use it. Each object must be recycled only once, or get could hand the same
     * object to two owners.
     */
    private abstract static class Pool<T> {
        private LinkedList<T> mList = new LinkedList<T>();
        /**
         * Total objects ever created by this pool, not the number currently free.
         */
        public int mSize;

        public Pool(int size) {
            for (int i = 0; i < size; i++) {
                mList.add(createObject());
            }
            mSize = size;
        }

        protected abstract T createObject();

        public int size() {
            return mSize;
        }

        /**
         * Never returns null: an empty list grows by one new object first, which is then removed
         * and returned.
         */
        public T get() {
            synchronized (this) {
                if (mList.size() == 0) {
                    T item = createObject();
                    mList.add(item);
                    mSize++;
                }
                return mList.remove();
            }
        }

        public void recycle(T item) {
            synchronized (this) {
                mList.add(item);
            }
        }
    }

    private static final int FRAME_FIFO_SIZE = 1;
    /**
     * 1 * 2 + 3 + 1 = 6 frames created up front; the pool still grows on demand if more are in
     * flight.
     */
    private static final int FRAME_POOL_SIZE = FRAME_FIFO_SIZE * 2  // FrameToDraw and FrameToDecode
                                                      + 3           // FrameBeingDecoded
                                                      + 1;          // FrameBeingDrawed
    /**
     * The override tolerates null because the decoder's stop pushes a null frame into its FIFO as
     * a wake-up, which may later be evicted and released here.
     */
    private Pool<Frame> mFramePool = new Pool<Frame>(FRAME_POOL_SIZE) {
        @Override
        protected Frame createObject() {
            return new Frame();
        }

        @Override
        public void recycle(Frame frame) {
            if (frame != null) {
                clearPackets(frame);
                frame.recycleBitmap();

                super.recycle(frame);
            }
        }
    };

    /**
     * 8 + 16 + 16 = 40 packets of 1500 bytes each are allocated up front.
     */
    private static final int PACKET_POOL_SIZE = 8                   // UdpBufferSize
            + 16                                            // reassembleMarginBifore
            + 16                                            // reassembleMarginAfter
            + 0;
    private Pool<Packet> mPacketPool = new Pool<Packet>(PACKET_POOL_SIZE) {
        @Override
        protected Packet createObject() {
            return new Packet();
        }
    };

    /**
     * A small queue of frames between two threads. With waitNotify true, readers block while it is
     * empty; with false they get null at once.
     */
    private class FrameFifo {
        /**
         * Camera timestamp minus local time in milliseconds; only getTimeMatched reads it.
         */
        private long mTicksOffset;
        private LinkedList<Frame> mFifo = new LinkedList<Frame>();
        private boolean mWaitNotify;

        public FrameFifo(boolean waitNotify) {
            mWaitNotify = waitNotify;
        }

        /**
         * Not synchronized, so the value may be stale when read from another thread.
         */
        public int size() {
            return mFifo.size();
        }

        /**
         * Returns null when still empty after waiting, and also returns a queued null marker,
         * which the decoder loop skips.
         */
        public synchronized Frame getEarliest() {
            waitSet();
            Frame frame;
            if (mFifo.size() == 0) {
                frame = null;
            } else {
                frame = mFifo.removeFirst();
            }
            return frame;
        }

        /**
         * Returns the newest frame and releases every older one, counting each as a drop: [A, B,
         * C] yields C and adds 2 to mDropCounter.
         */
        public synchronized Frame getLatest() {
            waitSet();
            Frame frame;
            if (mFifo.size() == 0) {
                frame = null;
            } else {
                frame = mFifo.removeLast();
                while (mFifo.size() > 0) {
                    Frame droppedFrame = mFifo.removeFirst();
                    release(droppedFrame);
                    mDropCounter.sampling();
                }
            }
            return frame;
        }

        /**
         * Maps camera timestamps onto local time through mTicksOffset. Stale frames are skipped
         * and released until one still covers the current moment. For example, if now plus offset
         * is 1500, a frame starting at 1400 ends at 1433 and is dropped, while one starting at
         * 1480 ends at 1513 and is returned. A frame from the future, or the last one left,
         * re-anchors the offset to itself.
         */
        public synchronized Frame getTimeMatched() {
            waitSet();
            if (mFifo.size() == 0) {
                return null;
            } else {                
                long currentTimestamp = System.currentTimeMillis();
                Frame frame;
                for (;;) {
                    frame = mFifo.removeFirst();
                    long timestampBegin = frame.getTimestamp();
                    // Each frame is treated as covering 33 timestamp units from its start.
                    long timestampEnd = timestampBegin + 33; 

                    long currentTimestampWithOffset = currentTimestamp + mTicksOffset;
                    if (timestampBegin > currentTimestampWithOffset) {
                        adjustTicksOffset(timestampBegin, currentTimestamp);
                        break;
                    }

                    if (timestampEnd > currentTimestampWithOffset) {
                        break;
                    }

                    if (mFifo.size() == 0) {
                        adjustTicksOffset(timestampBegin, currentTimestamp);
                        break;
                    }

                    release(frame);
                    mDropCounter.sampling();
                }
                return frame;
            }
        }

        /**
         * Evicts from the front until fewer than FRAME_FIFO_SIZE (1) remain, so only the newest
         * frame is kept. Evicted frames are released but not counted in mDropCounter.
         */
        public synchronized void set(Frame frame) {
            while (mFifo.size() >= FRAME_FIFO_SIZE) {
                Frame oldFrame = mFifo.removeFirst();

                release(oldFrame);
            }

            mFifo.addLast(frame);
            notifySet();
        }

        /**
         * Waits once, not in a loop, so after any wake-up the caller simply re-checks the list and
         * may get null. wait() releases this FIFO's monitor, letting set() run meanwhile.
         */
        private synchronized void waitSet() {
            if (mWaitNotify && mFifo.size() == 0) {
                try {
                    wait();
                } catch (Exception e) {
                    Log.e(TAG, "wait failed. " + e);
                }
            }
        }

        /**
         * notify() wakes a single waiter, which matches the one decoder thread reading the
         * to-decode FIFO.
         */
        private synchronized void notifySet() {
            if (mWaitNotify) {
                notify();
            }
        }

        private void adjustTicksOffset(long d, long s) {
            mTicksOffset = d - s;
        }
    }

    /**
     * Two FIFOs decouple three threads: the receiver fills the blocking to-decode FIFO, the
     * decoder thread drains it, and the drawer polls the non-blocking to-draw FIFO on its own
     * schedule.
     */
    private class FrameDecoder {
        public FrameFifo mFrameToDrawFifo;
        public FrameFifo mFrameToDecodeFifo;
        private Decoder mDecoder;

        public FrameDecoder() {
            mDecoder = new Decoder();            
            mFrameToDrawFifo = new FrameFifo(false);

            mFrameToDecodeFifo = new FrameFifo(true);
        }

        public void start() {
            mDecoder.start();
        }

        public void stop() {
            mDecoder.stop();
        }

        public float getFrameRate() {
            return mDecoder.getFrameRate();
        }

        public int getFrameToDrawFifoSize() {
            return mFrameToDrawFifo.size();
        }

        public int getFrameToDecodeFifoSize() {
            return mFrameToDecodeFifo.size();
        }

        public Frame getFrameToDraw() {
            return mFrameToDrawFifo.getLatest();
        }

        public void setFrameToDecode(Frame frame) {
            mFrameToDecodeFifo.set(frame);
        }

        private class Decoder {
            private Thread mThread;
            private boolean mDoneThread;
            /**
             * RGB_565 uses two bytes per pixel, halving bitmap memory compared with ARGB_8888.
             */
            private BitmapFactory.Options mOptions = new BitmapFactory.Options();
            private Bitmap mBitmap;
            /**
             * Grows to the largest totalSize seen and is reused; decoding reads only the first
             * totalSize bytes.
             */
            private byte[] mDataBuffer = new byte[32768];
            private RateCounter mRateCounter = new RateCounter();

            public Decoder() {
                mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                mRateCounters.add(mRateCounter);
            }

            /**
             * Only one thread at a time. The loop blocks in getEarliest. A decoded frame moves to
             * the to-draw FIFO, where it may evict an undrawn older frame; a frame that fails to
             * decode is released at once.
             */
            public void start() {
                if (mThread == null) {
                    mDoneThread = false;
                    mThread = new Thread() {
                        @Override
                        public void run() {
                            Log.i(TAG, "decode thread: enter.");

                            while (!mDoneThread) {
                                Frame toDecode = mFrameToDecodeFifo.getEarliest();
                                if (toDecode != null) {
                                    boolean done = mDecoder.decode(toDecode);
                                    if (done) {
                                        mFrameToDrawFifo.set(toDecode);
                                        
                                        mRateCounter.sampling();
                                    } else {
                                        release(toDecode);
                                    }
                                }
                            }
                            // Cleared by the thread itself on exit so a later start() can create a
                            // new one.
                            mThread = null;

                            Log.i(TAG, "decode thread: exit.");
                        }
                    };
                    mThread.setPriority(Thread.MAX_PRIORITY);
                    mThread.start();
                }
            }

            /**
             * The null frame wakes a thread blocked in getEarliest so it can see mDoneThread and
             * exit; join then waits for that exit.
             */
            public void stop() {
                if (mThread != null) {
                    mDoneThread = true;
                    mFrameToDecodeFifo.set(null);            // release waiting
                    try {
                        mThread.join();
                    } catch (Exception e) {
                        Log.e(TAG, "mThread.join failed. " + e);
                    }
                }
            }

            public float getFrameRate() {
                return mRateCounter.getRate();
            }

            /**
             * Copies the payloads into the shared buffer in sequence order and returns the packets
             * to their pool before the slower decode. Null from BitmapFactory or an exception both
             * make this return false. The bitmap, even null, is stored on the frame so recycling
             * it later is consistent.
             */
            public boolean decode(Frame frame) {
                boolean done = false;
                int totalSize = frame.getTotalSize();
                if (mDataBuffer.length < totalSize) {
                    mDataBuffer = new byte[totalSize];
                }
                frame.getData(mDataBuffer);
                clearPackets(frame);

                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeByteArray(mDataBuffer, 0, totalSize, mOptions);
                    if (bitmap == null) {
                        Log.e(TAG, "BitmapFactory.decodeByteArray returns null.");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "BitmapFactory.decodeByteArray failed. " + e);
                }

                frame.setBitmap(bitmap);

                if (bitmap != null) {
                    done = true;
                }

                return done;
            }
        }
    }

    /**
     * Holds the two display back ends, which share one rate counter of frames actually shown.
     */
    private class FrameDrawer {
        private RateCounter mRateCounter = new RateCounter();
        
        public FrameDrawer() {
            mRateCounters.add(mRateCounter);
        }
        
        public float getFrameRate() {
            return mRateCounter.getRate();
        }

        /**
         * Must get setSurfaceSize before calc; with a zero surface size both ratios are 0 and the
         * destination rectangle collapses.
         */
        private class CalcRectCalculator {
            private int mSurfaceWidth, mSurfaceHeight;
            private Rect mSrcRect = new Rect();
            private RectF mDstRect = new RectF();
            private PointF mScale = new PointF();

            public CalcRectCalculator() {
            }

            public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
                mSurfaceWidth = surfaceWidth;
                mSurfaceHeight = surfaceHeight;
            }

            // Fits the bitmap into the surface keeping its aspect ratio, centered.
            public void calc(Bitmap bitmap) {
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                
                mSrcRect.left = 0;
                mSrcRect.top = 0;
                mSrcRect.right = bitmapWidth;
                mSrcRect.bottom = bitmapHeight; 

                // Example: a 1920x1080 surface and a 640x480 bitmap give ratioX 3.0 and ratioY
                // 2.25, so the else branch scales by 2.25. The width becomes 1440, left 240, right
                // 1680, and the full height is used.
                float ratioX = (float)mSurfaceWidth / bitmapWidth;
                float ratioY = (float)mSurfaceHeight / bitmapHeight;
                if (ratioX < ratioY) {
                    mScale.x = ratioX;
                    mScale.y = ratioX;

                    mDstRect.left = 0;
                    mDstRect.right = mSurfaceWidth;
                    // Truncated to whole pixels; the leftover height is split evenly into bars
                    // above and below.
                    int adjustLength = (int)(bitmapHeight * ratioX); 
                    mDstRect.top = (mSurfaceHeight - adjustLength) / 2.0f;
                    mDstRect.bottom = mDstRect.top + adjustLength;
                } else {
                    mScale.x = ratioY;
                    mScale.y = ratioY;

                    int adjustLength = (int)(bitmapWidth * ratioY);
                    mDstRect.left = (mSurfaceWidth - adjustLength) / 2.0f;
                    mDstRect.right = mDstRect.left + adjustLength; 
                    mDstRect.top = 0;
                    mDstRect.bottom = mSurfaceHeight; 
                }
            }

            public Rect getSrcRect() {
                return mSrcRect;
            }

            public RectF getDstRect() {
                return mDstRect;
            }

            public PointF getScale() {
                return mScale;
            }
        }

        /**
         * Draws with a Canvas from its own timer, independent of the decoder's pace. It keeps the
         * last shown frame so surfaceChanged can redraw it at the new size.
         */
        private class SurfaceViewDrawer implements SurfaceHolder.Callback, ImageRectProvider {
            private CalcRectCalculator mCalcRectCalculator = new CalcRectCalculator();
            private Paint mPaint = new Paint();
            private SurfaceHolder mSurfaceHolder;
            private Frame mLastFrame;            
            private Timer mTimer;

            public SurfaceViewDrawer() {
                mPaint.setFilterBitmap(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                mCalcRectCalculator.setSurfaceSize(width, height);

                draw();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;

                mTimer = new Timer();
                // (long)(1000 / 30) truncates to 33 ms, roughly 30 draw attempts per second.
                long period = (long)(1000.0f / 30.0f);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        drawFrame();
                    }
                }, 0, period);
            }

            /**
             * Stops polling only; mLastFrame stays held and is released when a newer frame
             * replaces it.
             */
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }

            @Override
            public RectF getImageRect() {
                return mCalcRectCalculator.getDstRect();
            }

            @Override
            public PointF getImageScale() {
                return mCalcRectCalculator.getScale();
            }

            /**
             * With no new decoded frame, nothing is drawn and the surface keeps its previous
             * image.
             */
            private void drawFrame() {
                Frame frame = mFrameDecoder.getFrameToDraw();
                if (frame != null && frame.getBitmap() != null) {
                    setLastFrame(frame);
                    draw();
                    
                    mRateCounter.sampling();
                }
            }

            /**
             * Synchronized with setLastFrame so the frame being drawn cannot be released, and its
             * bitmap recycled, mid-draw. lockCanvas returns null when the surface is not ready,
             * and the draw is then skipped. Black fill clears the letterbox bars.
             */
            private synchronized void draw() {
                if (mLastFrame != null){
                    Bitmap bitmap = mLastFrame.getBitmap();
                    if (!bitmap.isRecycled()) {
                        Canvas canvas = mSurfaceHolder.lockCanvas();
                        if (canvas != null) {
                            mCalcRectCalculator.calc(bitmap);

                            canvas.drawColor(Color.BLACK);
                            canvas.drawBitmap(bitmap, mCalcRectCalculator.getSrcRect(), mCalcRectCalculator.getDstRect(), mPaint);

                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }

            /**
             * Releasing the previous frame recycles its bitmap, so this must hold the same lock as
             * draw().
             */
            private synchronized void setLastFrame(Frame frame) {
                if (mLastFrame != null) {
                    release(mLastFrame);
                    mLastFrame = null;
                }
                mLastFrame = frame;
            }
        }

        /**
         * OpenGL variant: each updateImage call uploads the newest decoded frame through the
         * inherited setTexImage and records the placement for ImageRectProvider.
         */
        private class GLSurfaceViewDrawer extends GLTextureDrawer implements GLSurfaceView.Renderer, ImageRectProvider {
            private CalcRectCalculator mCalcRectCalculator = new CalcRectCalculator();

            public GLSurfaceViewDrawer(int version) {
                super(version);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                mCalcRectCalculator.setSurfaceSize(width, height);

                super.onSurfaceChanged(gl, width, height);
            }

            @Override
            public RectF getImageRect() {
                return mCalcRectCalculator.getDstRect();
            }

            @Override
            public PointF getImageScale() {
                return mCalcRectCalculator.getScale();
            }

            @Override
            protected void updateImage(GL10 gl) {
                // The frame is released, and its bitmap recycled, right after setTexImage returns;
                // nothing here keeps the bitmap for a later redraw.
                Frame frame = LiveViewManager.this.mFrameDecoder.getFrameToDraw();
                if (frame != null) {
                    Bitmap bitmap = frame.getBitmap();
                    mCalcRectCalculator.calc(bitmap);
                    setTexImage(gl, bitmap, mCalcRectCalculator.getDstRect());

                    LiveViewManager.this.release(frame);

                    FrameDrawer.this.mRateCounter.sampling();
                }
            }
        }
    }

    /**
     * The packets sharing one timestamp, plus the running count of payload bytes needed to tell
     * when the image is whole, and later its decoded Bitmap.
     */
    private static class Frame {
        private static final String TAG = "Frame";

        private LinkedList<Packet> mPackets = new LinkedList<Packet>();
        
        private long mTimestamp;
        private Bitmap mBitmap;
        private int mTotalSize;
        /**
         * Sum of payload lengths added so far; a duplicate packet counts twice.
         */
        private int mCurrentSize;

        private Frame() {
        }

        private Frame(long timestamp, int totalSize) {
            set(timestamp, totalSize);
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public int getTotalSize() {
            return mTotalSize;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public void recycleBitmap() {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        public LinkedList<Packet> getPackets() {
            return mPackets;
        }

        /**
         * Does not touch the packet list or bitmap; the pool's recycle has already cleared them.
         */
        public void set(long timestamp, int totalSize) {
            mTimestamp = timestamp;
            mTotalSize = totalSize;
            mCurrentSize = 0;
        }

        /**
         * A header total size of 0 makes a frame complete on its first packet.
         */
        public boolean isCompleted() {
            return mCurrentSize >= mTotalSize;
        }
        
        /**
         * Returns -1 when there are no packets, a value no real unsigned sequence number can take.
         */
        public long getLastSequenceNumber() {
            return (mPackets.size() == 0 ? -1 : mPackets.getLast().getSequenceNumber());
        }

        public void addPackets(Packet packet) {
            mPackets.addLast(packet);
            mCurrentSize += packet.getDataLength();
        }

        /**
         * Writes each packet's payload, which follows the 12-byte header, into data in sequence
         * order. Needs at least one packet, since get(0) is read. If data is too small, copies are
         * clipped and an error is logged. The offset still advances by the full payload length, so
         * every later packet is skipped rather than misplaced.
         */
        public void getData(byte[] data) {
            class Assembler {
                int mOffset = 0;
                public void add(Packet packet) {
                    int dataLengthPacket = packet.getDataLength();
                    int remain = data.length - mOffset;
                    int dataLength;
                    if (remain >= dataLengthPacket) {
                        dataLength = dataLengthPacket;
                    } else {
                        dataLength = remain;
                        Log.e(TAG, "remain=" + remain + " < dataLength=" + dataLengthPacket);                        
                    }
                    if (dataLength > 0) {
                        System.arraycopy(packet.getData(), 12, data, mOffset, dataLength);
                    }
                    mOffset += dataLengthPacket;
                }
            };
            Assembler assembler = new Assembler();

            Collections.sort(mPackets, Packet.getComparator());

            int sequenceSize = mPackets.size();
            // True only when both the smallest and the largest possible sequence numbers are
            // present, meaning the counter rolled over inside this frame.
            boolean isWrapAround = (mPackets.get(0).getSequenceNumber() == Packet.SEQUENCE_NUMBER_MIN
                                        && mPackets.get(sequenceSize - 1).getSequenceNumber() == Packet.SEQUENCE_NUMBER_MAX);
            
            // On wrap around, the packets after the wrap come first in sorted order; append them last.
            int remain = 0;
            long prevSequenceNumber = 0;
            boolean doneWrapAround = false;
            // Example with wrap: sorted [0, 1, 2, 0xfffffffe, 0xffffffff]. The consecutive run 0,
            // 1, 2 is skipped, and the gap at index 3 sets remain to 3. Assembly then takes
            // 0xfffffffe and 0xffffffff, and the second loop appends 0, 1, 2.
            for (int i = 0; i < sequenceSize; i++) {
                long currentSequenceNumber = mPackets.get(i).getSequenceNumber();
                
                if (isWrapAround) {
                    if (!doneWrapAround) {
                        if (i != 0 && currentSequenceNumber != (prevSequenceNumber + 1)) {
                            doneWrapAround = true;
                            remain = i;
                        } else {
                            prevSequenceNumber = currentSequenceNumber;
                            continue;
                        }
                    }
                }
                
                assembler.add(mPackets.get(i));
            }
            if (isWrapAround) {
                for (int i = 0; i < remain; i++) {
                    assembler.add(mPackets.get(i));
                }
            }
        }
    }

     /**
      * Owns the bound UDP socket, the receive thread and the partial-frame state; a send socket is
      * prepared for retransmit requests.
      */
     private class PacketReceiver {
        private Thread mThread;
        private boolean mDoneThread;
        private DatagramPacket mPacket;
        private DatagramSocket mSocket;
        private DatagramSocket mSendSocket = null;
        private InetSocketAddress mSendAddress;
        private DatagramPacket mSendPacket;
        private int mPort;
        private SortedMap<Long, Frame> mFrameCache;
        private RateCounter mRateCounter = new RateCounter();
        private RateCounter mDiscardRateCounter = new RateCounter();
        private int mNumPackets;
        private Frame mCurrentFrame;
        private boolean mLogReceiveError;
        private byte[] mSendBuffer;

        public PacketReceiver(int port) {
            // One reusable DatagramPacket whose buffer is swapped for each pooled Packet's array,
            // so datagrams land directly in pooled storage.
            mPacket = new DatagramPacket(new byte[1500], 1500);
            mPort = port;
            mLogReceiveError = true;

            // If binding fails, construction stops here: mSocket stays null, start() does nothing
            // and the counters are not registered.
            try {
                mSocket = new DatagramSocket(mPort);
                mSocket.setSoTimeout(SO_TIMEOUT);
                Log.i(TAG, "Timeout=" + mSocket.getSoTimeout());
            } catch (Exception e) {
                Log.e(TAG, "mSocket = new DatagramSocket failed. " + e);
                return;  
            }

            CameraService cameraService = mApplicationContext.getCameraService();
            if (cameraService != null) {
                try {
                    mSendSocket = new DatagramSocket();
                } catch (Exception e) {
                    Log.e(TAG, "mSendSocket = new DatagramSocket failed. " + e);
                    return;
                }

                // Requests go to the camera's address on the same port number used for receiving.
                mSendAddress = new InetSocketAddress(cameraService.getRemoteAddress(), mPort);

                // A 12-byte request matching the header size; bytes 4 to 7 are filled with a
                // sequence number per request.
                int requestSize = 12;
                mSendBuffer = new byte[requestSize];
                Arrays.fill(mSendBuffer, (byte)0);
                mSendBuffer[0] = 64;

                try {
                    mSendPacket = new DatagramPacket(mSendBuffer, requestSize, mSendAddress);
                } catch (Exception e) {
                    Log.e(TAG, "new DatagramPacket failed. " + e);
                }
            }

            // Registered so the once-a-second timer computes their rates; removal happens only in
            // finalize.
            mRateCounters.add(mRateCounter);
            mRateCounters.add(mDiscardRateCounter);
        }

        /**
         * Runs only when the garbage collector reclaims this receiver, so the counters stay in the
         * list until then.
         */
        @Override
        protected void finalize() throws Throwable {
            mRateCounters.remove(mRateCounter);
            mRateCounters.remove(mDiscardRateCounter);
            super.finalize();
        }

        public void start() {
            // Without its socket (the port is taken) the receiver has nothing to receive.
            if (mThread == null && mSocket != null) {
                // The camera is asked to start streaming from this thread, just before receiving
                // begins.
                mThread = new Thread() {
                    @Override
                    public void run() {
                        Log.i(TAG, "receive thread: enter.");

                        mDoneThread = false;
                        startLive();

                        while (!mDoneThread) {
                            receive();
                        }

                        // This runs only after the loop ends, so the camera is told to stop on the
                        // receive thread after stop() returns. It also cancels the outer
                        // rate-control timer if endLive has not done so already. A receiver that a
                        // newer startLive has replaced leaves both to the new session.
                        if (mPacketReceiver == null || mPacketReceiver == PacketReceiver.this) {
                            endLive();
                        }
                        mThread = null;

                        Log.i(TAG, "receive thread: exit.");
                    }
                };
                mThread.setPriority(Thread.MAX_PRIORITY);
                mThread.start();
            }
        }

        /**
         * Closing the socket makes a blocked receive throw, so the loop sees mDoneThread; logging
         * is muted first because that error is expected. It does not wait for the thread to
         * finish.
         */
        public void stop() {
            if (mThread != null) {
                mDoneThread = true;
                
                if (mSocket != null) {
                    mLogReceiveError = false;
                    mSocket.close();
                }
            }
            if (mSendSocket != null) {
                mSendSocket.close();
            }
        }

        public int getFrameCacheSize() {
            return (mFrameCache != null ? mFrameCache.size() : 0);
        }

        public int getFrameCount() {
            return mRateCounter.getCount();
        }

        public float getFrameRate() {
            return mRateCounter.getRate();
        }

        public int getDiscardCount() {
            return mDiscardRateCounter.getCount();
        }

        public float getDiscardRate() {
            return mDiscardRateCounter.getRate();
        }

        public int getNumPackets() {
            return mNumPackets;
        }

        /**
         * Resets the camera's request to 30 before starting; any non-zero result is passed to the
         * app's error handler.
         */
        private void startLive() {
            final int desiredFrameRate = 30;

            CameraService cameraService = mApplicationContext.getCameraService();
            if (cameraService != null) {
                cameraService.setRequestFrameRate(desiredFrameRate);
                int result = cameraService.startLive(mUdpLiveViewImagePort);
                if (result != 0) {
                    mApplicationContext.onError("startLive", result);
                }
            }
        }

        private void endLive() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            CameraService cameraService = mApplicationContext.getCameraService();
            if (cameraService != null) {
                // Any non-zero result from the camera is reported to the app rather than thrown.
                int result = cameraService.endLive();
                if (result != 0) {
                    mApplicationContext.onError("endLive", result);
                }
            }
        }

        /**
         * Each datagram goes straight into a pooled Packet. Datagrams shorter than the header are
         * dropped. When a frame completes, the largest packet count per frame is updated, the
         * frame leaves the reassembly state and ownership passes to the decoder FIFO.
         */
        private void receive() {
            Packet packet = createPacket();
            mPacket.setData(packet.getData());
            try {
                mSocket.receive(mPacket);
            } catch (SocketTimeoutException e) {
                if (mLogReceiveError) {
                    Log.e(TAG, "DatagramSocket.receive failed. " + e);
                }
                return;                               // continue (not exit)
            } catch (Exception e) {
                if (mLogReceiveError) {
                    Log.e(TAG, "DatagramSocket.receive failed. " + e);
                }
                release(packet);
                return;
            }
            if (mPacket.getLength() < 12) {
                release(packet);
                return;
            }
            // Parsing the header here requires the buffer to hold this datagram, which setData
            // above ensures.
            packet.setLength(mPacket.getLength());

            Frame frame = getFrame(packet);
            if (frame != null) {
                frame.addPackets(packet);
                if (frame.isCompleted()) {
                    int packets = frame.getPackets().size();
                    if (mNumPackets < packets) {
                        mNumPackets = packets;
                    }

                    mRateCounter.sampling();
                    
                    removeFrame(frame);
                    mFrameDecoder.setFrameToDecode(frame);
                }
            }
        }

        /**
         * Picks the frame a packet belongs to by timestamp. In cache mode, a new timestamp creates
         * a frame and evicts all older ones, counting the incomplete ones as discards. Otherwise
         * one frame is in progress: a newer timestamp abandons it and counts a discard, an equal
         * one joins it, and an older one gets null.
         */
        private Frame getFrame(Packet packet) {
            long timestamp = packet.getTimestamp();
            int totalSize = packet.getTotalSize();

            Frame frame = null;
            if (mFrameCache != null) {
                frame = mFrameCache.get(timestamp);
                if (frame == null) {
                    frame = createFrame(timestamp, totalSize);
                    mFrameCache.put(timestamp, frame);
                    
                    // The sorted map iterates in ascending timestamps, so the loop stops at the
                    // first key not older than the new frame.
                    Iterator<Map.Entry<Long, Frame>> it = mFrameCache.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, Frame> entry = it.next();
                        if (entry.getKey() >= timestamp) {
                            break;
                        } else {
                            if (!entry.getValue().isCompleted()) {
                                mDiscardRateCounter.sampling();
                                mDropCounter.sampling();
                            }
                            release(entry.getValue());
                            it.remove();
                        }
                    }
                }
            } else {
                boolean done = false;
                if (mCurrentFrame != null) {
                    if (timestamp > mCurrentFrame.getTimestamp()) {
                        release(mCurrentFrame);
                        mCurrentFrame = null;

                        mDiscardRateCounter.sampling();
                        mDropCounter.sampling();
                    } else if (timestamp < mCurrentFrame.getTimestamp()) {
                        Log.i(TAG, "old packet received. " + timestamp);
                        done = true;        // old packet, discard.
                    }
                }
                if (!done) {
                    if (mCurrentFrame == null) {
                        mCurrentFrame = createFrame(timestamp, totalSize);
                    }
                    frame = mCurrentFrame;
                }
            }
            return frame;
        }

        /**
         * After removal, the next packet with a new timestamp starts a fresh frame instead of
         * joining this one.
         */
        private void removeFrame(Frame frame) {
            if (mFrameCache != null) {
                mFrameCache.remove(frame.getTimestamp());
            } else {
                mCurrentFrame = null;
            }
        }

        /**
         * Sends one request per sequence number in [begin, end), written big-endian into bytes 4
         * to 7. Values above the maximum are reduced by the maximum to follow the rollover. A
         * failed send is logged and the loop continues with the next number.
         */
        private void requestRetransmit(long begin, long end) {
            Log.i(TAG, "requestRetransmit: " + begin + " - " + end);

            for (long i = begin; i < end; i++) {
                long sequenceNumber = i;
                if (sequenceNumber > Packet.SEQUENCE_NUMBER_MAX) {
                    sequenceNumber -= Packet.SEQUENCE_NUMBER_MAX;
                }
                mSendBuffer[4] = (byte)(sequenceNumber >> 24);
                mSendBuffer[5] = (byte)(sequenceNumber >> 16);
                mSendBuffer[6] = (byte)(sequenceNumber >> 8);
                mSendBuffer[7] = (byte)(sequenceNumber >> 0);
                try {
                    mSendSocket.send(mSendPacket);
                } catch (Exception e) {
                    Log.e(TAG, "mSendSocket.send failed. " + e);
                    continue;
                }
            }
        }
    }

    /**
     * A reusable 1500-byte receive buffer plus the header fields parsed from it.
     */
    private static class Packet {
        private static final long SEQUENCE_NUMBER_MAX = 0xffffffffL;
        private static final long SEQUENCE_NUMBER_MIN = 0;
        
        private boolean mLast;
        private int mTotalSize;
        private long mSequenceNumber;
        private long mTimestamp;
        private int mDataLength;
        private byte[] mData;
        private static Comparator<Packet> mComparator = null;  

        public Packet() {
            mData = new byte[1500];
        }

        // Parses the 12-byte header: flag, total size, sequence number, timestamp.
        public void setLength(int length) {
            // Bit 7 of byte 0 is the last flag. Bytes 2 to 3 hold a big-endian total size, so at
            // most 65535. Bytes 4 to 7 hold the sequence number and bytes 8 to 11 the timestamp,
            // each masked into a long so they stay unsigned.
            mLast = ((mData[0] & 0x80) != 0);
            mTotalSize = ((mData[2] & 0xff) << 8)
                              | ((mData[3] & 0xff) << 0);
            mSequenceNumber = ((mData[4] & 0xffL) << 24)
                                  | ((mData[5] & 0xffL) << 16)
                                  | ((mData[6] & 0xffL) << 8)
                                  | ((mData[7] & 0xffL) << 0);
            mTimestamp = ((mData[8] & 0xffL) << 24)
                             | ((mData[9] & 0xffL) << 16)
                             | ((mData[10] & 0xffL) << 8)
                             | ((mData[11] & 0xffL) << 0);

            // receive() drops datagrams shorter than 12 bytes before this, so the payload length
            // is never negative.
            mDataLength = length - 12;
        }

        public boolean isLast() {
            return mLast;
        }

        public int getTotalSize() {
            return mTotalSize;
        }

        public long getSequenceNumber() {
            return mSequenceNumber;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public int getDataLength() {
            return mDataLength;
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * Created on first use and shared. Sorts ascending by sequence number, which as a
         * non-negative long compares like the unsigned 32-bit value.
         */
        public static Comparator<Packet> getComparator() {
            if (mComparator == null) {
	            mComparator = new Comparator<Packet>() {
	               public int compare(Packet p1, Packet p2) {
	                   if (p1.getSequenceNumber() < p2.getSequenceNumber()) {
	                       return -1;
	                   } else if (p1.getSequenceNumber() > p2.getSequenceNumber()) {
	                       return 1;
	                   } else {
	                       return 0;
	                   }
	               }
	            };
            }
            return mComparator;
        }
    }

    /**
     * Producers call sampling() from their own threads; calcRate runs once a second on the timer
     * to turn the count into events per second.
     */
    private static class RateCounter {
        private int mCount;
        private int mLastCount;
        private long mLastTime;
        private float mRate;

        /**
         * Leaves mLastTime and mRate alone, so the old rate is reported until the next calcRate.
         */
        public void clear() {
            mCount = 0;
            mLastCount = 0;
        }

        public int getCount() {
            return mCount;
        }

        public float getRate() {
            return mRate;
        }

        public void sampling() {
            ++mCount;
        }

        /**
         * Updates only when more than 1000 ms have passed. Example: the count goes from 100 to 130
         * over 1020 ms, giving 30 * 1000 / 1020, about 29.4. On the first call mLastTime is 0, so
         * the huge interval yields a rate near 0.
         */
        public void calcRate() {
            long currentTime = System.currentTimeMillis();
            long delta = currentTime - mLastTime;
            if (delta > 1000) {
                int count = mCount;
                mRate = (float)((count - mLastCount) * 1000) / delta;
                mLastCount = count;
                mLastTime = currentTime;
            }
        }
    }

    /**
     * Gives callers the destination rectangle and uniform scale from the drawer's most recent
     * calc, in surface pixels.
     */
    public interface ImageRectProvider {
        RectF getImageRect();
        PointF getImageScale();
    }

}
