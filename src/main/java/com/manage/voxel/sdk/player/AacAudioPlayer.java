package com.manage.voxel.sdk.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.utils.LogHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Implementation of the {@link BaseAudioPlayer} class that uses the Android SDK
 * facilities to playback audio in AAC format.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacAudioPlayer extends BaseAudioPlayer
        implements MediaPacketReader.PacketReaderListener {

    private final static String TAG = AacAudioPlayer.class.getSimpleName();

    /**
     * Must match the decoder configuration bytes in the constructor and the AudioTrack settings;
     * all three describe the same 44.1 kHz stereo stream.
     */
    private final static int SAMPLE_RATE = 44100;
    private final static int CHANNEL_COUNT = 2;

    private final static int FRAME_TIMEOUT = 1000;

    private String mServerHost;
    private int mServerPort;

    private String mSessionToken;
    private String mSyncKey;
    private SessionConfig.ProtocolInfo mProtocolInfo;

    private Context mContext;

    private final MediaCodec mDecoder;
    private ByteBuffer[] mDecoderInputBuffers;
    private ByteBuffer[] mDecoderOutputBuffers;

    private final AudioTrack mAudioTrack;

    private final DecoderConsumerThread mDecoderConsumerThread;

    private MediaPacketReader mAudioPacketReader;

    private volatile boolean mIsPlaying;
    private boolean mIsEnabled;

    /**
     * The decoder and audio track are built eagerly; any failure, checked or not, is rethrown
     * unchanged through sneakyThrow.
     */
    public AacAudioPlayer() {
        try {

            // Set up audio decoder

            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    SAMPLE_RATE,
                    CHANNEL_COUNT);

            // AudioSpecificConfig: AAC-LC, 44.1 kHz, stereo
            byte[] csd1 = {(byte) 0x12, (byte) 0x10};
            ByteBuffer csd = ByteBuffer.wrap(csd1);
            format.setByteBuffer("csd-0", csd);

            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mDecoder.configure(format, null, null, 0);

            // Set up thread to continuously dequeue buffers

            mDecoderConsumerThread = new DecoderConsumerThread();

            // Set up audio track

            int buffSize = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buffSize,
                    AudioTrack.MODE_STREAM);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Must be called before start(), since start() passes these values to the packet reader it
     * creates.
     */
    public void setServerInfo(String serverHost, int serverPort, String sessionToken,
                String syncKey, SessionConfig.ProtocolInfo protocolInfo, Context context) {
        mServerHost = serverHost;
        mServerPort = serverPort;
        mSessionToken = sessionToken;
        mSyncKey = syncKey;
        mProtocolInfo = protocolInfo;
        mContext = context;
    }

    @Override
    public synchronized void start() {

        // start() is a no-op when already playing; the decoder and consumer thread are created
        // once in the constructor, so after stop() releases the decoder a second start() cannot
        // run again.
        if (!mIsPlaying) {
            mIsPlaying = true;
            mIsEnabled = true;

            // Start running the decoder

            mDecoder.start();
            mDecoderInputBuffers = mDecoder.getInputBuffers();
            mDecoderOutputBuffers = mDecoder.getOutputBuffers();
            mDecoderConsumerThread.start();

            // Start reading audio stream

            if (mAudioPacketReader == null) {
                mAudioPacketReader = new MediaPacketReader(
                        mServerHost,
                        mServerPort,
                        mSessionToken,
                        mSyncKey,
                        MediaPacketReader.MediaType.AUDIO_TCP,
                        mProtocolInfo,
                        mContext);
                mAudioPacketReader.setTcpPacketListener(this);
                mAudioPacketReader.connectAndReadPackets();
            }
        }

    }

    @Override
    public void pause() {
        mIsEnabled = false;
    }

    @Override
    public void resume() {
        mIsEnabled = true;
    }

    @Override
    public synchronized void stop() {

        if (mIsPlaying) {
            mIsPlaying = false;

            // The reader is stopped first so no more packets are queued into the decoder while it
            // is being stopped and released.
            if (mAudioPacketReader != null) {
                mAudioPacketReader.stopReading();
                mAudioPacketReader = null;
            }

            try {
                mDecoderConsumerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
            }

            if (mAudioTrack != null) {
                // AudioTrack.stop() throws IllegalStateException when the track was never played,
                // which happens if the consumer thread never reached play().
                try {
                    mAudioTrack.stop();
                } catch (IllegalStateException e) {
                    // This is thrown if trying to stop before calling play(). Ignore.
                }
                mAudioTrack.release();
            }
        }

    }

    @Override
    public void onRenderReady() {
        // Nothing to do for audio
    }

    @Override
    public void onPacketReceived(byte[] packet) {

        if (!mIsPlaying) {
            LogHelper.d(TAG, "Playback not started.");
            return;
        }

        if  (!mIsEnabled) {
            // Audio is disabled, do nothing here
            return;
        }

        final int inputBufferIndex;
        try {
            // Blocks up to one second (timeout is in microseconds) waiting for a free input
            // buffer; this runs on the packet reader's callback thread, so a busy decoder stalls
            // reading for that long before the packet is dropped.
            inputBufferIndex = mDecoder.dequeueInputBuffer(1000000);
        } catch (Exception ex) {
            LogHelper.w(TAG, "Exception dequeueing input buffer.", ex);
            return;
        }

        if (inputBufferIndex < 0) {
            // No input buffer available, so we drop the data
            LogHelper.w(TAG, "Packed dropped. No buffer availble in decoder");
            return;
        }

        int packetSize = packet.length;

        if (packetSize == 0) {
            // Empty packet: hand an empty buffer back to the decoder
            LogHelper.d(TAG, "Received packet size is zero.");
            try {
                // The buffer was already dequeued, so it must be queued back even when empty;
                // otherwise the index stays owned by this class and the decoder loses an input
                // slot.
                mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
            } catch (Exception ex) {
                LogHelper.w(TAG, "Exception queueing input buffer.", ex);
                return;
            }
            return;
        }

        // If decoder has buffers available, then proceed

        final ByteBuffer inputBuffer = mDecoderInputBuffers[inputBufferIndex];
        ((Buffer) inputBuffer).clear();

        // A packet larger than the input buffer is truncated to its capacity rather than rejected,
        // so the decoder receives a partial frame.
        if (packetSize > inputBuffer.capacity()) {
            LogHelper.w(TAG, "Packet size is larger than buffer capacity");
            packetSize = inputBuffer.capacity();
        }

        inputBuffer.put(packet, 0, packetSize);

        try {
            mDecoder.queueInputBuffer(inputBufferIndex, 0, packetSize, 0, 0);
        } catch (Exception ex) {
            LogHelper.w(TAG, "Exception queueing input buffer.", ex);
        }
    }

    @Override
    public void onDisconnect() {
        // Both disconnect and connection error tear playback down only while playing, so a repeat
        // notification after stop() does nothing.
        if (mIsPlaying) {
            LogHelper.d(TAG, "PacketReader disconnected.");
            // Release resources
            stop();
        }
    }

    @Override
    public void onConnectionError() {
        if (mIsPlaying) {
            LogHelper.d(TAG, "PacketReader disconnected.");
            // Release resources
            stop();
        }
    }

    /**
     * Utility method to check if {@link MediaCodec} decoding is supported on
     * this system.
     *
     * @return True if MediaCodec is supported
     */
    public static boolean isDecoderSupported() {

        // MediaCodec requires API 16 (Jelly Bean), which matches the @TargetApi on this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }

        return false;

    }

    // Rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * This thread runs a loop that polls the decoder for available frame buffers, and
     * then passes them to the AudioTrack for playback.
     */
    private class DecoderConsumerThread extends Thread {

        @Override
        @SuppressLint("InlinedApi")
        public void run() {

            // Start audio playback

            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                mAudioTrack.play();
            }

            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

            byte[] chunk;
            int outputBufferIndex;

            // mIsEnabled is read here without synchronization while other threads write it, so
            // changes may not be seen promptly by this loop.
            while (mIsPlaying) {
                // Check if audio is disabled for real
                if (!mIsEnabled) {
                    // Do nothing while waiting
                    SystemClock.sleep(500);
                    continue;
                }

                try {
                    // Waits up to one second (microseconds) for decoded output, so stop() is
                    // noticed by this loop only after the current wait ends.
                    outputBufferIndex = mDecoder.dequeueOutputBuffer(audioInfo, 1000000);
                } catch (Exception ex) {
                    LogHelper.w(TAG, "Exception dequeueing output buffer.", ex);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        outputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                    } else {
                        outputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                    }
                }

                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        LogHelper.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        // Output buffer indices refer to this array, so it must be refetched here
                        // or later indices would address the old, stale buffers.
                        mDecoderOutputBuffers = mDecoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        LogHelper.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        LogHelper.d(TAG, "INFO_TRY_AGAIN_LATER");
                        // When buffer is not immediately available, we continue playing content
                        break;
                    default:
                        // Any non-negative index is a filled output buffer; audioInfo.size bytes
                        // are copied out and the buffer is then released so the decoder can reuse
                        // it.
                        ByteBuffer buf = mDecoderOutputBuffers[outputBufferIndex];
                        ((Buffer) buf).position(0);
                        chunk = new byte[audioInfo.size];
                        buf.get(chunk); // Read the buffer all at once

                        mAudioTrack.write(chunk, 0, chunk.length); // Write to audio track
                        ((Buffer) buf).clear(); // Reset the buffer
                        try {
                            mDecoder.releaseOutputBuffer(outputBufferIndex, false);
                        } catch (Exception ex) {
                            LogHelper.w(TAG, "Exception dequeueing output buffer.", ex);
                        }
                        break;
                }

                // Give some time for decoder to process
                Thread.yield();
            }
        }

    }
}
