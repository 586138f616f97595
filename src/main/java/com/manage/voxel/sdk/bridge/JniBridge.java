/*
 * Bridges Java to a native streaming player as one shared instance per process. It loads the
 * native library, first from a bundled resource copied into the cache directory and otherwise
 * through the system loader. It then creates a single native player handle and forwards connect,
 * render, decode, input and FEC-stats calls to it. Those calls run only while the handle exists,
 * so calls before initNativePlayer or after destroyNativePlayer are silently dropped. Native code
 * calls the public on* methods, which fan out to the video and audio PacketListeners or resolve
 * pending latency tests. Player calls synchronize on the instance, while the listener fields are
 * read in callbacks without locking.
 */
package com.manage.voxel.sdk.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.manage.voxel.sdk.VoxelSDK;
import com.manage.voxel.sdk.info.TestMachine;
import com.manage.voxel.sdk.touch.CVMEvent;
import com.manage.voxel.sdk.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JniBridge {

	private final Context mContext;
	private final Handler mMainHandler;
	/**
	 * Used both to build the bundled resource name and the extracted file name, so only a copy for
	 * this ABI is ever looked for.
	 */
	private static final String REQUIRED_ABI = "armeabi-v7a";
	private static final String TAG = JniBridge.class.getSimpleName();
	/**
	 * Created by the first getInstance call; the Context passed then is kept for the life of the
	 * process and later contexts are ignored.
	 */
	private static JniBridge sInstance;

	/**
	 * Defaults used when the caller passes 0 for the matching argument (or a null or empty FEC
	 * type); for example rtpQueueSize 0 becomes 48, while negative values pass through unchanged.
	 */
	private static final int DEFAULT_RTP_QUEUE_SIZE = 48;
	private static final long DEFAULT_RTP_MAX_DELAY = 200000;
	private static final int DEFAULT_FEC_GROUP_SIZE = 8;
	private static final String DEFAULT_FEC_TYPE = "wirehair";

	/**
	 * Set only after System.load or System.loadLibrary succeeds; once true, loadNativeLibrary does
	 * no further work.
	 */
	private boolean mLibLoaded;
	private LatencyTestListener mLatencyTestListener;
	/**
	 * Rebuilt by every runLatencyTest call and shrunk as native completion callbacks arrive.
	 */
	private List<PendingLatencyTestInfo> mPendingLatencyTests;

	public static synchronized JniBridge getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new JniBridge(context);
		}

		return sInstance;
	}

	private JniBridge(Context context) {
		mContext = context;
		// Bound to the main looper, so latency test instances are destroyed on the main thread.
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	// ---------- RTP player ----------

	public interface PacketListener {
		public void onPacket(byte[] buffer);
		public void onDisconnected();
		public void onConnectionFailed();
		public void onRenderReady();
	}

	/**
	 * May be null; every callback checks before use.
	 */
	private PacketListener mVideoListener;
	private PacketListener mAudioListener;

	private boolean mInitialized;
	/**
	 * Handle returned by native_player_init; it is meaningful only while mInitialized is true and
	 * is reset to 0 on destroy.
	 */
	private long mNativePointer;

	public void setVideoListener(PacketListener listener) {
		mVideoListener = listener;
	}

	public void setAudioListener(PacketListener listener) {
		mAudioListener = listener;
	}

	/*
	FecRecoveryInfo

	Contains FEC recovery statistics.
	 */
	public static class FecRecoveryInfo {
		public int recoveryCount;
		public float recoveryPercent;

		public FecRecoveryInfo(int count, float percent) {
			recoveryCount = count;
			recoveryPercent = percent;
		}
	}

	public boolean loadNativeLibrary() {
		if (!mLibLoaded) {
			String libName = String.format("libvxlmanagenative.%s", REQUIRED_ABI);
			String resourceName = String.format("/%s", libName);
			LogHelper.d(TAG, "JNI - trying to get resource: "+resourceName);
			InputStream stream = VoxelSDK.class.getResourceAsStream(resourceName);

			if (stream != null) {
				File tempDir = new File(mContext.getCacheDir(), "voxel");
				// The mkdirs result is not checked; if the directory is missing, opening the
				// output stream throws and the IOException path below is taken.
				tempDir.mkdirs();
				// The name is fixed, so every extraction overwrites the same file; createNewFile
				// does nothing if it already exists, and FileOutputStream truncates it.
				final File tempFile = new File(tempDir, String.format("libvxlmanagenative.%s.%s.jnilib", REQUIRED_ABI, "3.1.2"));

				try {
					tempFile.createNewFile();
					final FileOutputStream outStream = new FileOutputStream(tempFile);
					final byte[] buffer = new byte[1024];

					int read;
					// read returns -1 at end of stream, which ends the loop.
					while ((read = stream.read(buffer)) > 0) {
						outStream.write(buffer, 0, read);
					}
					outStream.close();

				} catch (final IOException e) {
					LogHelper.e(TAG, "Could not extract native resource", e);
					// An extraction failure returns false at once, without trying the
					// System.loadLibrary fallback below.
					return false;
				} finally {
					try {
						// Runs whether extraction succeeded or failed.
						stream.close();
					} catch (final IOException e) {}
				}

				try {
					System.load(tempFile.getAbsolutePath());
					mLibLoaded = true;
					return true;
				}
				catch (UnsatisfiedLinkError e) {
					// A load failure here falls through to the system loader.
					LogHelper.w(TAG, "Could not load lib " + tempFile, e);
				}
			}
			else {
				LogHelper.w(TAG, "Could not find embedded native lib");
				LogHelper.d(TAG, "JNI - stream is null");
			}
			try {
				// Fallback path, also reached when no bundled resource was found.
				System.loadLibrary("vxlmanagenative");
				mLibLoaded = true;
				LogHelper.d(TAG, "JNI - default native lib loaded");
				return true;
			} catch (UnsatisfiedLinkError e) {
				LogHelper.e(TAG, "Could not load default lib.", e);
			}
		}
		// True if the library was already loaded; false only when both load attempts failed.
		return mLibLoaded;
	}

	public boolean isNativeLibraryLoaded() {
		return mLibLoaded;
	}

	/*
	Creates the native player.
	Only the first call has an effect until the player is destroyed.
	 */
	public synchronized void initNativePlayer() {
		// A second call before destroyNativePlayer keeps the existing handle.
		if (!mInitialized) {
			LogHelper.d(TAG, "Initializing native RTP player");

			this.mNativePointer = native_player_init(mContext.getCacheDir().toString());

			this.mInitialized = true;
		}
	}

	/*
	Connects the native player to a host.
	 */
	public synchronized void connect(final String host, final int port, final String sessionToken, final String syncKey,
	                                 int rtpQueueSize, long rtpMaxDelay, int fecGroupSize, String fecType) {
		if (mInitialized) {
			LogHelper.d(TAG, "Connecting native RTP player [rtpQueueSize: " + rtpQueueSize + ", rtpMaxDelay: " + rtpMaxDelay + ", fecGroupSize: " + fecGroupSize + ", fecType: " + fecType + "]");

			JSONObject paramsJson = new JSONObject();
			try {
				// When syncKey is null, the session token doubles as the sync key.
				paramsJson.put("sync_key",
						syncKey == null ? sessionToken : syncKey);
			} catch (JSONException e) { }

			int qSize = (rtpQueueSize == 0) ? DEFAULT_RTP_QUEUE_SIZE : rtpQueueSize;
			long maxDelay = (rtpMaxDelay == 0) ? DEFAULT_RTP_MAX_DELAY : rtpMaxDelay;
			int groupSize = (fecGroupSize == 0) ? DEFAULT_FEC_GROUP_SIZE : fecGroupSize;
			String fecType2 = (fecType == null || fecType.isEmpty()) ? DEFAULT_FEC_TYPE : fecType;

			// maxDelay is narrowed to int, so values above Integer.MAX_VALUE wrap; the default
			// 200000 fits.
			native_player_connect(mNativePointer, host, port, sessionToken,
					paramsJson.toString(), qSize, (int)maxDelay, groupSize, fecType2);
		}
	}

	/*
	Renders the current frame.
	 */
	public synchronized void glRender() {
		if (mInitialized) {
			native_gl_render(mNativePointer);
		}
	}

	/*
	Calculate frame viewport.
	 */
	public synchronized void glResize(int width, int height, int paddingLeft, int paddingTop, int rotation) {
		if (mInitialized) {
			native_gl_resize(mNativePointer, width, height, paddingLeft, paddingTop, rotation);
		}
	}

	/*
	Enables or disables the blur effect.
	 */
	public synchronized void setBlurEnabled(boolean isEnabled) {
		if (mInitialized) {
			native_gl_set_blur_enabled(mNativePointer, isEnabled);
		}
	}

	// ---------- network messages ----------

	public synchronized void setConnectionMessage(JSONObject message) {
		if (mInitialized) {
			// The message must be non-null while a player exists, because toString is called on
			// it.
			native_player_set_connection_message(mNativePointer, message.toString());
		}
	}

	// ---------- IO ----------

	public synchronized void sendEvent(CVMEvent event, boolean isNotification) {
		if (mInitialized) {
			native_send_event(mNativePointer, event, isNotification);
		}
	}

	// ---------- video decoding ----------

	public synchronized void initForDecoding(int width, int height, int rtpQueueSize, long rtpMaxDelay) {
		if (mInitialized) {
			LogHelper.d(TAG, "Initializing native player for decoding (" + width + ", " + height + ")");
			// Applies the same zero-means-default rule as connect.
			int qSize = (rtpQueueSize == 0) ? DEFAULT_RTP_QUEUE_SIZE : rtpQueueSize;
			long maxDelay = (rtpMaxDelay == 0) ? DEFAULT_RTP_MAX_DELAY : rtpMaxDelay;
			native_player_init_for_decoding(mNativePointer, width, height, qSize, (int)maxDelay);
		}
	}

	public synchronized void decodeFrame(byte[] buffer) {
		if (mInitialized) {
			native_player_decode_frame(mNativePointer, buffer);
		}
	}

	public synchronized void stopDecoding() {
		if (mInitialized) {
			LogHelper.d(TAG, "De-initializing native player for decoding.");
			native_player_deinit_decoding(mNativePointer);
		}
	}

	/*
	Disconnects the player.
	 */
	public synchronized void disconnect() {
		if (mInitialized) {
			LogHelper.d(TAG, "Disconnecting native RTP player");

			native_player_disconnect(mNativePointer);
		}
	}

	/*
	Destroys the native player.
	 */
	public synchronized void destroyNativePlayer() {
		if (mInitialized) {
			LogHelper.d(TAG, "Finalizing native RTP player");
			native_player_destroy(mNativePointer);

			// Clearing both fields lets a later initNativePlayer create a fresh player instead of
			// reusing a destroyed handle.
			this.mNativePointer = 0;
			this.mInitialized = false;
		}
	}

	// ---------- Latency test ----------

	private static class PendingLatencyTestInfo {
		public TestMachine machine;
		/**
		 * An int, matching what native_cm_latency_test returns and native_cm_latency_destroy
		 * accepts.
		 */
		public int nativePointer;

		public PendingLatencyTestInfo(TestMachine machine, int nativePointer) {
			this.machine = machine;
			this.nativePointer = nativePointer;
		}
	}

	public interface LatencyTestListener {
		void onLatencyTestCompleted(TestMachine machine);
	}

	/*
	Runs several latency tests.
	 */
	public synchronized void runLatencyTest(List<TestMachine> machines, LatencyTestListener latencyTestListener) {
		LogHelper.d(TAG, "Running native latency test...");

		// Entries still pending from an earlier run are dropped from tracking, so their callbacks
		// later hit the no-match path.
		mPendingLatencyTests = new ArrayList<>();
		mLatencyTestListener = latencyTestListener;

		for (TestMachine machine : machines) {
			// Latency is reset first, so a machine whose test never completes (or never starts)
			// reports 0.
			machine.setLatency(0);

			int nativePointer = native_cm_latency_test(machine.getDatacenter(), machine.getHost(), machine.getPort());
			// A 0 handle means the native test was not started; such a machine is never tracked or
			// reported to the listener.
			if (nativePointer != 0) {
				mPendingLatencyTests.add(new PendingLatencyTestInfo(machine, nativePointer));
			}
		}
	}

	/**
	 * Synchronized like the other player calls, and returns null when no player exists.
	 */
	public synchronized FecRecoveryInfo getFecRecoveryInfo() {
		if (mInitialized) {
			// The FEC stats are saved first, then the count and percent are read from the same
			// handle; returns null when no player exists.
			native_player_save_fec_stats(mNativePointer);
			return new FecRecoveryInfo(native_player_get_fec_recovery_count(mNativePointer),
					native_player_get_fec_recovery_percent(mNativePointer));
		}
		else {
			return null;
		}
	}

	// ---------- Java callbacks (from native code) ----------

	/*
	Called by native callback
	 */
	public void onStreamInfoReceived(String json) {
		// The JSON payload is only acknowledged in the log and is not parsed or forwarded.
		LogHelper.d(TAG, "onStreamInfoReceived");
	}

	/*
	Called by native callback
	 */
	public void onRenderReady() {
		if (mVideoListener != null) {
			mVideoListener.onRenderReady();
		}
	}

	/*
	Called by native callback
	 */
	public void onAudioPacket(byte[] buffer, int length) {
		// Arrays.copyOf pads with zeros if length exceeds the buffer and throws if length is
		// negative.
		if (mAudioListener != null) {
			// Trim audio packet before forwarding to listener
			mAudioListener.onPacket(Arrays.copyOf(buffer, length));
		}
	}

	/*
	Called by native callback
	 */
	public void onStreamDisconnected() {
		LogHelper.d(TAG, "onStreamDisconnected");

		// The video listener is notified before the audio listener.
		if (mVideoListener != null) {
			mVideoListener.onDisconnected();
		}

		if (mAudioListener != null) {
			mAudioListener.onDisconnected();
		}
	}

	/*
	Called by native callback
	 */
	public void onSessionFailed(int errorCode, String message) {
		LogHelper.d(TAG, "onSessionFailed");

		// errorCode and message are not forwarded; listeners only learn that the session failed.
		if (mVideoListener != null) {
			mVideoListener.onConnectionFailed();
		}

		if (mAudioListener != null) {
			mAudioListener.onConnectionFailed();
		}
	}

	/*
	Called by native callback
	 */
	public synchronized void onLatencyTestComplete(String datacenter, String host, int latency) {
		// Synchronized so that a completion cannot interleave with runLatencyTest replacing the
		// pending list.
		LogHelper.d(TAG, "onLatencyTestComplete : Datacenter: "+datacenter+" - Latency: "+latency);

		if (mPendingLatencyTests == null || mPendingLatencyTests.isEmpty()) {
			LogHelper.w(TAG, "No pending latency tests.");
			return;
		}

		// Find pending test to delete
		PendingLatencyTestInfo pendingTestToRemove = null;
		for (PendingLatencyTestInfo pendingTest : mPendingLatencyTests) {
			final TestMachine machine = pendingTest.machine;
			final int nativePointer = pendingTest.nativePointer;
			// Matching uses datacenter and host only, not port; if two pending entries share both,
			// one callback resolves only the first in list order.
			if (machine.getDatacenter().equals(datacenter) && machine.getHost().equals(host)) {
				// Set latency on associated machine
				machine.setLatency(latency);

				// Destroy native latency test instance on the main thread
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Uses the handle captured from the entry, so the destroy can run after
						// the entry has already been removed from the list.
						native_cm_latency_destroy(nativePointer);
					}
				});

				// Notify listener on a worker thread
				if (mLatencyTestListener != null) {
					// Each completion gets its own thread, so listener calls for different
					// machines may run concurrently and in any order.
					new Thread(new Runnable() {
						@Override
						public void run() {
							mLatencyTestListener.onLatencyTestCompleted(machine);
						}
					}).start();
				}

				// Mark this test for deletion
				pendingTestToRemove = pendingTest;
				// Leaving the loop before removal is required, because removing inside the
				// for-each would throw ConcurrentModificationException.
				break;
			}
		}

		if (pendingTestToRemove != null) {
			mPendingLatencyTests.remove(pendingTestToRemove);
		}
	}

	// ---------- native methods ----------

	protected native void native_player_connect(long ptr, String host, int port,  String authToken, String params, int rtpQueueSize, int rtpMaxDelay, int fecGroupSize, String fecType);

	private native long native_player_init(String cacheDir);
	private native void native_player_destroy(long nativePointer);
	private native void native_player_disconnect(long nativePointer);
	private native void native_player_set_connection_message(long nativePointer, String message);
	private native void native_player_init_for_decoding(long nativePointer, int width, int height, int rtpQueueSize, int rtpMaxDelay);
	private native void native_player_decode_frame(long nativePointer, byte[] buffer);
	private native void native_player_deinit_decoding(long nativePointer);
	/**
	 * Returns a per-test handle, which runLatencyTest treats as a failure when it is 0.
	 */
	private native int native_cm_latency_test(String datacenter, String host, int port);
	private native void native_cm_latency_destroy(int nativePointer);
	private native void native_gl_render(long nativePointer);
	private native void native_gl_resize(long nativePointer, int width, int height, int paddingLeft, int paddingTop, int rotation);
	private native void native_gl_set_blur_enabled(long nativePointer, boolean enabled);
	private native void native_player_save_fec_stats(long nativePointer);
	private native int native_player_get_fec_recovery_count(long nativePointer);
	private native float native_player_get_fec_recovery_percent(long nativePointer);

	// ---------- IO methods ----------

	private native void native_send_json(long nativePointer, String jsonString);
	private native void native_send_event(long nativePointer, CVMEvent event, boolean isNotification);
}
