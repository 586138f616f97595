/*
 * Writes each received packet as-is into a streaming AudioTrack set for 48 kHz stereo 16-bit PCM.
 * start and stop control the track. pause and resume only toggle whether incoming packets are
 * written, so the track keeps running and packets that arrive while paused are dropped. A
 * disconnect or connection error stops the track.
 */
package com.manage.voxel.sdk.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.manage.voxel.sdk.utils.LogHelper;

public class UdpAudioPlayer extends BaseAudioPlayer implements MediaPacketReader.PacketReaderListener {
    private static final String TAG = UdpAudioPlayer.class.getSimpleName();
    private final int DEFAULT_AUDIO_BUFFER_SIZE = 16000;
    private final int AUDIO_SAMPLE_RATE = 48000;
    private final AudioTrack mAudioTrack;
    private boolean mIsPlaying;
    private boolean mIsEnabled;

    public UdpAudioPlayer() {
        int bufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the larger of the device minimum and 16000 bytes, which holds about 83 ms
        // at 48000 frames per second × 4 bytes per frame.
        if (bufferSize < DEFAULT_AUDIO_BUFFER_SIZE ) {
            bufferSize = DEFAULT_AUDIO_BUFFER_SIZE;
        }
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
    }

    @Override
    public synchronized void start() {
        if (!mIsPlaying) {
            mIsPlaying = true;
            // Also undoes any pause made before an earlier stop.
            mIsEnabled = true;
            mAudioTrack.play();
        }
    }

    @Override
    public synchronized void stop() {
        if (mIsPlaying) {
            mAudioTrack.stop();
            mIsPlaying = false;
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
    public void onPacketReceived(byte[] packetBytes) {
        if (mIsPlaying && mIsEnabled) {
            // In stream mode this write blocks until the bytes are queued in the track.
            mAudioTrack.write(packetBytes, 0, packetBytes.length);
        }
    }

    @Override
    public void onRenderReady() {
    }

    @Override
    public void onDisconnect() {
        // stop is called only while playing, so a repeated disconnect is ignored.
        if (mIsPlaying) {
            LogHelper.d(TAG, "PacketReader disconnected.");
            stop();
        }
    }

    @Override
    public void onConnectionError() {
        if (mIsPlaying) {
            LogHelper.d(TAG, "PacketReader connection error.");
            stop();
        }
    }
    public static boolean isDecoderSupported() {
        // True on API level 16 or higher.
        return Build.VERSION.SDK_INT >= 16;
    }
}
