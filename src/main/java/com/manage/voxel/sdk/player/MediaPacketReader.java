/*
 * Receives media from a server in one of two ways, chosen by the MediaType given at construction:
 * a raw TCP socket that speaks a minimal WebSocket framing, or a native RTP player driven through
 * JniBridge. connectAndReadPackets starts a thread that does the work. For TCP, that thread
 * connects with backoff, sends an upgrade request and waits for the handshake. It then loops
 * reading frame headers and payloads, and hands each payload to the TCP listener on the executor.
 * For RTP, it configures and connects the native player, whose callbacks reach the RTP video and
 * UDP audio listeners through two inner adapter classes. The video size and RTP listeners are read
 * when that thread starts, so they must be set before the call. The running flag, the socket field
 * and a 10-second read timer are shared between the reading thread, the timer callback and stop
 * calls.
 */
package com.manage.voxel.sdk.player;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;

import com.manage.voxel.sdk.bridge.JniBridge;
import com.manage.voxel.sdk.info.RtpPlayerOptions;
import com.manage.voxel.sdk.info.SessionConfig;
import com.manage.voxel.sdk.utils.LogHelper;
import com.manage.voxel.sdk.utils.SessionMetricsHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPacketReader {

    /**
     * Media types.
     */
    public enum MediaType {
        /**
         * TCP Video packets.
         */
        VIDEO_TCP,
        /**
         * TCP Audio packets
         */
        AUDIO_TCP,
        // UDP Packets (audio/video to be defined by library implementation).
        /**
         * MEDIA_RTP.
         */
        MEDIA_RTP
    }

    /**
     *  Interface for listening to the packet reader events.
     */
    public interface PacketReaderListener {
        /**
         * Only the native video adapter forwards this callback; the audio adapter's version is
         * empty.
         */
        void onRenderReady();

        void onPacketReceived(byte[] data);
        void onDisconnect();
        void onConnectionError();
    }

    private static final String TAG = MediaPacketReader.class.getSimpleName();

    /**
     * Doubled after each failed attempt, so waits run 500, 1000 and 2000 ms before the fourth and
     * last attempt.
     */
    private static final long INITIAL_RETRY_WAIT_TIME = 500; // Initial time to retry connections
    private static final int MAX_CONNECT_RETRIES = 3; // Max number of connection retries
    /**
     * Used as both the countdown length and the tick interval, so the timer only matters through
     * onFinish.
     */
    private static final long PACKET_READ_TIMEOUT = 1000 * 10; // 10 seconds of no data received
    private static final int DEFAULT_CONNECTION_PORT = 80;
    /**
     * Caps the size of each read, not the packet size; larger packets are read in several chunks.
     */
    private static final int PACKET_READ_CHUNK_SIZE = 64 * 1024; // Buffer grows as packet data arrives

    // Internal codes returned instead of a packet size
    private static final int HDR_ACTION_SEND_PONG         = -1000;
    /**
     * Every real size from readNextPacketSize is zero or more, so these negative codes can never
     * clash with a packet length.
     */
    private static final int HDR_ACTION_DISCONNECT        = -1001;
    private static final int HDR_ACTION_ERROR             = -1099;

    /**
     * With an unbounded queue, ThreadPoolExecutor never grows past its core size, so tasks run one
     * at a time on one thread in submission order, and packets reach listeners in arrival order.
     */
    private final ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(
            1,     // Initial pool size of available threads
            10,           // Max number of threads to keep alive
            100,          // 100 millis of inactivity kills thread and removes from pool
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Used only by the TCP path; it is read on every packet and every disconnect.
     */
    private PacketReaderListener mTcpPacketListener;
    /**
     * This and the UDP audio listener are captured into the native adapters when the RTP
     * connection starts.
     */
    private PacketReaderListener mRtpVideoListener;
    private PacketReaderListener mUdpAudioListener;

    private final String mServerHost;
    private final int mServerPort;
    private final String mSyncKey;
    private final String mSessionToken;
    private final MediaType mMediaType;

    /**
     * For TCP video these are passed to initForDecoding; for RTP they are sent as player options,
     * possibly swapped.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Set by the TCP connect loop and set to null by disconnectTcp; every read and write checks it
     * first, and does nothing without a socket.
     */
    private Socket mClientSocket;
    /**
     * Base time for the lag compensation value sent in ACK messages.
     */
    private long mConnectionStartTimestamp;
    /**
     * Starts at -1 so a calibration ACK sent before any frame is rendered reports frame 0.
     */
    private long mLastFrameNumber = -1;
    /**
     * Written from the reading thread, the timer callback and the executor, so it is only accessed
     * through the synchronized accessors below.
     */
    private boolean mRunning;
    /**
     * Turned on by the first 4-byte calibration packet and never turned off; until then rendered
     * frames are recorded but not acknowledged.
     */
    private boolean mIsAckEnabled;

    private NativeVideoListener mNativeVideoListener;
    private NativeAudioListener mNativeAudioListener;

    private final JniBridge mJniBridge;
    private final SessionMetricsHandler mSessionMetrics;

    private final SessionConfig.ProtocolInfo mProtocolInfo;

    /**
     * Fires once, 10 seconds after its last start; readBytes restarts it whenever bytes arrive, so
     * it only finishes when the server is silent for the full period.
     */
    private final CountDownTimer mPacketReadTimer = new CountDownTimer(PACKET_READ_TIMEOUT, PACKET_READ_TIMEOUT) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
            // If no packets were received within the timeout, close the socket
            LogHelper.w(TAG, logMsg("Socket data read timeout. Closing connection."));
            // Clearing the flag alone would not wake a read that is blocked on the socket. Closing
            // the socket makes that read throw, so the reading thread leaves through its finally
            // block.
            stopReading();
            disconnectTcp();
        }
    };

    /**
     * Creates a packet reader instance. To connect to the server, {@link #connectAndReadPackets()}
     * must be called. To stop reading and disconnect from server {@link #stopReading()} shall be called.
     * @param serverHost the Media server Host
     * @param serverPort the Media server Port
     * @param sessionToken the token for this session
     * @param syncKey the sync key for this session
     * @param mediaType the type of media to be received
     * @param protocolInfo the protocol info
     * @param context the Context
     */
    public MediaPacketReader(String serverHost, int serverPort, String sessionToken, String syncKey
            , MediaType mediaType, SessionConfig.ProtocolInfo protocolInfo, Context context) {
        mServerHost = serverHost;
        mServerPort = serverPort;
        mSessionToken = sessionToken;
        mSyncKey = syncKey;
        mMediaType = mediaType;
        mJniBridge = JniBridge.getInstance(context);
        mSessionMetrics = SessionMetricsHandler.getInstance(context);
        mProtocolInfo = protocolInfo;
    }

    /**
     * Sets the TCP Packet listener.
     * @param listener the package listener
     */
    public void setTcpPacketListener(PacketReaderListener listener){
        mTcpPacketListener = listener;
    }

    /**
     * Sets the RTP Video Listener.
     * @param listener the package listener
     */
    public void setRtpVideoListener(PacketReaderListener listener) {
        mRtpVideoListener = listener;
    }

    /**
     * Sets the UDP Audio Listener.
     * @param listener the package listener
     */
    public void setUdpAudioListener(PacketReaderListener listener) {
        mUdpAudioListener = listener;
    }

    /**
     * Sets the video playback size.
     * @param videoWidth the video stream width
     * @param videoHeight the video stream height
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    /**
     * Connects to the Media server and starts reading packets.
     */
    public void connectAndReadPackets() {
        // Connecting and, for TCP, the whole read loop run on this new thread, so the caller
        // returns at once.
        Thread rtpConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMediaType == MediaType.VIDEO_TCP || mMediaType == MediaType.AUDIO_TCP) {
                    // A false result covers both failed connection attempts and a failed request
                    // or handshake.
                    if(!connectAndReadPacketsTcp()) {
                        if (mTcpPacketListener != null) {
                            mTcpPacketListener.onConnectionError();
                        }
                    }
                } else {
                    if (!connectAndReadPacketsRtp()) {
                        // Notify each of the listeners independently
                        if (mRtpVideoListener != null) {
                            mRtpVideoListener.onConnectionError();
                        }

                        if (mUdpAudioListener != null) {
                            mUdpAudioListener.onConnectionError();
                        }

                    } else {
                        // For RTP the flag is set only after the native connect call returns; the
                        // data itself then arrives through the native callbacks.
                        setIsRunning(true);
                    }
                }
            }
        });
        rtpConnectionThread.start();
    }

    public void stopReading() {
        // For TCP this only ends the read loop once its current blocking read returns.
        setIsRunning(false);

        if (mMediaType == MediaType.MEDIA_RTP) {
            disconnectRtp();
        }
        // For TCP, we let the code inside connectAndReadPacketsTcp do the needed work

    }

    /**
     * stopReading runs on the executor thread, after any packet tasks already queued, and not on
     * the caller's thread.
     */
    public void asyncStopReading() {
        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                stopReading();
            }
        });
    }

    /**
     * Get the media packet type.
     * @return the media type
     */
    public MediaType getPacketType() {
        return mMediaType;
    }

    /**
     * Notify the frame renderer, used for ACK.
     * @param frameNumber the frame number
     */
    public void notifyFrameRendered(long frameNumber) {
        // The number is kept even while ACKs are off, so a later calibration ACK can report the
        // next expected frame.
        mLastFrameNumber = frameNumber;
        if (mIsAckEnabled) {
            sendFrameRenderedAck(frameNumber);
        }
    }

    /**
     * The player is initialised and both adapters are registered before connecting, so callbacks
     * raised during the connect already reach the listeners.
     */
    private boolean connectAndReadPacketsRtp() {
        mNativeVideoListener = new NativeVideoListener(mRtpVideoListener);
        mNativeAudioListener = new NativeAudioListener(mUdpAudioListener);
        mJniBridge.initNativePlayer();
        mJniBridge.setVideoListener(mNativeVideoListener);
        mJniBridge.setAudioListener(mNativeAudioListener);
        connectToRtpServer();
        return true;
    }

    private void connectToRtpServer() {

        RtpPlayerOptions rtpPlayerOptions = new RtpPlayerOptions();
        rtpPlayerOptions.setProtocol("rtp");
        rtpPlayerOptions.setBitRate(1536);
        rtpPlayerOptions.setFecType("w8n2");
        // The smaller dimension becomes the width; for example, 1920x1080 is sent as width 1080,
        // height 1920. If either value is zero or less, no size is sent.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoHeight > mVideoWidth) {
                rtpPlayerOptions.setWidth(mVideoWidth);
                rtpPlayerOptions.setHeight(mVideoHeight);
            } else {
                rtpPlayerOptions.setWidth(mVideoHeight);
                rtpPlayerOptions.setHeight(mVideoWidth);
            }
        }

        setRtpPlayerOptions(rtpPlayerOptions);

        // These stay at 0 and null when protocol info or its sub-options are absent, and are
        // passed to the native connect unchanged.
        int queueSize = 0;
        long maxDelay = 0;
        int fecGroupSize = 0;
        String fecType = null;
        if (mProtocolInfo != null) {
            fecType = mProtocolInfo.getFecType();
            if (mProtocolInfo.getVideoTransportOptions() != null) {
                queueSize = mProtocolInfo.getVideoTransportOptions().getRtpQueueSize();
                maxDelay = mProtocolInfo.getVideoTransportOptions().getRtpMaxDelay();
            }

            if (mProtocolInfo.getFecOptions() != null) {
                fecGroupSize = mProtocolInfo.getFecOptions().getGroupSize();
            }
        }

        mJniBridge.connect(mServerHost, mServerPort, mSessionToken, mSyncKey, queueSize, maxDelay, fecGroupSize, fecType);
    }

    private void setRtpPlayerOptions(RtpPlayerOptions options) {
        // The message always gets the action and session token, whether or not the options could
        // be serialized.
        JSONObject optionsJson = null;
        if (options != null) {
            try {
                optionsJson = options.toJSON();
            } catch (JSONException e) {
                LogHelper.e(TAG, "Could not serialize playerOptions", e);
            }
        }
        // If we could not get the json from the options directly, then
        // create a new json with only the Action member
        if (optionsJson == null) {
            // Serialization failed or options were null, so the message carries only the fields
            // added below.
            optionsJson= new JSONObject();
        }

        // Always format Action and SessionToken
        try {
            optionsJson.put("action", "start");
            optionsJson.put("session_token", mSessionToken);
        } catch (JSONException ignore) { }

        mJniBridge.setConnectionMessage(optionsJson);
    }

    private boolean connectAndReadPacketsTcp() {
        if (mMediaType == MediaType.VIDEO_TCP) {
            // The transport queue size and max delay are passed as the decoder cycle delay and max
            // length; both stay 0 without transport options.
            int decoderCycleDelayMs = 0;
            long maxLengthInBytes = 0;
            if (mProtocolInfo != null && mProtocolInfo.getVideoTransportOptions() != null) {
                decoderCycleDelayMs = mProtocolInfo.getVideoTransportOptions().getRtpQueueSize();
                maxLengthInBytes = mProtocolInfo.getVideoTransportOptions().getRtpMaxDelay();
            }
            mJniBridge.initNativePlayer();
            mJniBridge.initForDecoding(mVideoWidth, mVideoHeight, decoderCycleDelayMs, maxLengthInBytes);
        }

        int retries = 0;
        long currentWaitTime = INITIAL_RETRY_WAIT_TIME;
        // Leaves through break on success or return on final failure.
        do {
            try {
                // The connection always uses DEFAULT_CONNECTION_PORT; mServerPort is used only in
                // the request path built by sendHeader.
                mClientSocket = new Socket(mServerHost, DEFAULT_CONNECTION_PORT);
                mClientSocket.setTcpNoDelay(true);
                mConnectionStartTimestamp = System.currentTimeMillis();

                // The timer runs from connect onward, so a server that stays silent for 10 seconds
                // during the handshake also gets the socket closed.
                mPacketReadTimer.start();

                LogHelper.d(TAG, logMsg("Socket connected. <" + mServerHost + ":" + DEFAULT_CONNECTION_PORT + ">"));
                break;

            } catch (IOException e) {
                // Trace: failures at retries 0, 1 and 2 sleep and increment; the fourth failure
                // sees retries == 3 and gives up, after 3500 ms of total waiting.
                if (retries == MAX_CONNECT_RETRIES) {
                    LogHelper.e(TAG, logMsg("ERROR: Could not connect to Server " + mServerHost +
                            " port " + DEFAULT_CONNECTION_PORT + ". All retries failed."));
                    disconnectTcp();
                    // The decoder set up above is released here as well, because disconnectTcp
                    // releases it only when a socket field is set.
                    if (mMediaType == MediaType.VIDEO_TCP) {
                        mJniBridge.stopDecoding();
                        mJniBridge.destroyNativePlayer();
                    }
                    return false;
                } else {
                    // We failed, may try to re-connect
                    LogHelper.w(TAG, logMsg("IOException connecting to Server Socket. Will retry soon."));
                    e.printStackTrace();
                    SystemClock.sleep(currentWaitTime);
                    currentWaitTime *= 2;
                    retries++;
                }
            }
        } while (true);

        // On every exit below, the finally block closes the socket, calls onDisconnect and
        // releases the decoder. On the false paths, the connection thread then reports
        // onConnectionError.
        try {
            if (!sendHeader()) {
                LogHelper.e(TAG, logMsg("Could not send header to server."));
                return false;
            }

            if (!receiveHandshakeHeader()) {
                LogHelper.e(TAG, logMsg("Could not receive handshake from server."));
                return false;
            }

            readPackets();
        } catch (IOException ignored) {
            ignored.printStackTrace();
        } finally {
            disconnectTcp();
        }

        return true;
    }

    /**
     * Runs on the connection thread until the running flag clears or a read throws. Each pass
     * reads one frame header, then either answers a control frame or reads and dispatches the
     * payload.
     */
    private void readPackets() throws IOException {
        setIsRunning(true);

        while (isRunning()) {
            // Blocks until a full header arrives or the stream ends; a short header comes back as
            // HDR_ACTION_ERROR.
            int packetSize = readNextPacketSize();

            // Negative packet sizes are error/control codes
            if (packetSize == HDR_ACTION_SEND_PONG) {
                sendPong();
            } else if (packetSize == HDR_ACTION_DISCONNECT || packetSize == HDR_ACTION_ERROR) {
                // A server close frame or a malformed header stops the loop; the socket itself is
                // closed later by the caller's finally block.
                stopReading();
                break;
            } else if (packetSize < 0) {
                LogHelper.e(TAG, logMsg("Received size is negative. Stop reading."));
                stopReading();
                break;
            } else {

                // May return fewer than packetSize bytes if the stream ends mid-packet.
                byte[] packet = readPacket(packetSize);

                // A 4-byte packet of 0xFF is the calibration message, which gets an ACK back
                // and enables frame ACKs. Other packets starting with four 0xFF bytes are ignored.
                if (packetSize >= 4 && mMediaType == MediaType.VIDEO_TCP
                        && byteArrayToInt(Arrays.copyOf(packet, 4)) == 0xFFFFFFFF) {
                    if (packetSize == 4) {
                        LogHelper.d(TAG, logMsg("Calibration message received. Enabling Frame ACK."));
                        // Once enabled, every notifyFrameRendered call sends an ACK.
                        mIsAckEnabled = true;
                        sendCalibrationAck();
                    } else {
                        LogHelper.d(TAG, logMsg("Ignoring packet. First four bytes are 0xFF"));
                    }
                } else {
                    if (mTcpPacketListener != null) {
                        // The listener gets its own array, delivered on the executor thread.
                        final byte[] packetCopy = Arrays.copyOf(packet, packet.length);
                        mThreadPoolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                mTcpPacketListener.onPacketReceived(packetCopy);
                            }
                        });
                    }
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Writes an HTTP upgrade request asking for video with h264, or audio with aac_lc for
     * AUDIO_TCP, with the server port and session token in the path. It returns false when there
     * is no socket or the write fails.
     */
    private boolean sendHeader() {
        if (mClientSocket == null) {
            return false;
        }

        String mediaStreamType = mMediaType == MediaType.VIDEO_TCP ? "video" : "audio";
        String codec = mMediaType == MediaType.VIDEO_TCP ? "h264" : "aac_lc";
        String handshakeMessage = "GET /ws/" + mServerPort + "/" + mediaStreamType +
                "?token=" + mSessionToken + "&codec=" + codec + " HTTP/1.1\r\n" +
                "Host: " + mServerHost + "\r\n" +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Key: dm94ZWx0ZXN0MTIzNDU2Nzg5MA==\r\n" +
                "Sec-WebSocket-Version: 13\r\n" +
                "User-Agent: VOXEL_SDK 1.0\r\n\r\n";

        return writeBytes(handshakeMessage.getBytes());
    }

    private void sendFrameRenderedAck(long frameNumber) {
        if (mClientSocket != null) {
            // Milliseconds since connect, of which only the low 16 bits are sent; for example,
            // 70000 (0x11170) is sent as 0x70 then 0x11.
            long lagCompensationOffset = System.currentTimeMillis() - mConnectionStartTimestamp;

            // Six bytes: a binary frame header with a 4-byte payload, then flag 0, the low byte of
            // the frame number (300 becomes 44), and two lag bytes.
            byte[] frameRenderedMessage = new byte[] {
                    (byte) 0x82,        // Frame rendered
                    (byte) 0x04,        // Frame rendered msg has 4 bytes
                    (byte) 0x00,        // Frame rendered msg is not calibration
                    (byte) (frameNumber & 0xffL),   // Current frame number
                    (byte) (lagCompensationOffset & 0xffL),   // Lag compensation
                    (byte) ((lagCompensationOffset >> 8) & 0xffL)   // Lag compensation high byte
            };

            if (!writeBytes(frameRenderedMessage)) {
                LogHelper.e(TAG, logMsg("Could not send frame render ACK to server."));
            }
        }
    }

    private void sendCalibrationAck() {
        if (mClientSocket != null) {
            long lagCompensationOffset = System.currentTimeMillis() - mConnectionStartTimestamp;

            // Same layout as the frame ACK, with flag 1 and the next expected frame number.
            // Addition binds tighter than &, so a last frame of 255 is sent as 0.
            byte[] calibrationMessage = new byte[] {
                    (byte) 0x82,        // Frame rendered
                    (byte) 0x04,        // Frame rendered msg has 4 bytes
                    (byte) 0x01,        // Calibration ACK
                    (byte) (mLastFrameNumber + 1 & 0xffL),   // Last received frame number + 1 (next one to be read)
                    (byte) (lagCompensationOffset & 0xffL),   // Lag compensation
                    (byte) ((lagCompensationOffset >> 8) & 0xffL)   // Lag compensation high byte
            };

            LogHelper.d(TAG, logMsg("Sending calibration message ACK back to server."));
            if (!writeBytes(calibrationMessage)) {
                LogHelper.e(TAG, logMsg("Could not send calibration message ack to server."));
            }
        }
    }

    private void sendPong() {
        if (mClientSocket != null) {
            // A pong frame with zero payload length; no ping payload is echoed back.
            byte[] pongMessage = new byte[] { (byte) 0x8A, (byte) 0x00 };
            LogHelper.d(TAG, logMsg("Sending pong back to server."));
            if (!writeBytes(pongMessage)) {
                LogHelper.e(TAG, logMsg("Could not pong to server to server."));
            }
        }
    }

    /**
     * Reads the response one byte at a time until the blank line ending the headers. It returns
     * true only if a CRLF CRLF sequence is seen within 1023 bytes.
     */
    private boolean receiveHandshakeHeader()  {
        LogHelper.d(TAG, logMsg("Receiving handshake for server."));

        boolean result = false;
        int state = 0;
        int maxHeaderLength = 1024;
        byte[] buffer = new byte[1];
        String headerRecvd = "";
        // At most 1023 bytes are examined; a longer header ends the loop and fails.
        for (int i = 0; i < maxHeaderLength-1; i++) {
            try {
                int numReadBytes = readBytes(buffer);

                // The stream ended; leaving here with state below 4 reports failure.
                if (numReadBytes != 1) {
                     break;
                }

            } catch (IOException e) {
                LogHelper.e(TAG, logMsg("Exception reading bytes from server."), e);
            }

            char readChar = (char) byteArrayToInt(buffer);
            headerRecvd += readChar;
            // The state counts how much of CR LF CR LF has been matched; any other character
            // resets it to 0.
            switch (state) {
                case 0:
                    if (readChar == '\r') {
                        state = 1;
                    } else {
                        state = 0;
                    }
                    break;

                case 1:
                    // A repeated CR keeps the match at state 1, so CR CR LF still counts as one
                    // line end.
                    if (readChar == '\r') {
                        state = 1;
                    } else if (readChar == '\n') {
                        state = 2;
                    } else {
                        state = 0;
                    }
                    break;

                case 2:
                    if (readChar == '\r') {
                        state = 3;
                    } else {
                        state = 0;
                    }
                    break;

                case 3:
                    if (readChar == '\n') {
                        state = 4;
                    } else {
                        state = 0;
                    }
                    break;
            }

            if (state == 4) {
                break;
            }
        }

        // If the header ends with \r\n\r\n, we get 4 here
        if (state == 4) {
            result = true;
            LogHelper.d(TAG, logMsg("Handshake header successfully received.\n"));
        } else {
            LogHelper.e(TAG, "Invalid header received on handshake: " + headerRecvd);
        }

        return result;
    }

    /**
     * Reads a 2-byte frame header. For a binary frame (0x82), it returns the payload length,
     * taking the 2-byte or 8-byte extended length when needed. Close (0x88) and ping (0x89) map to
     * action codes, and anything else maps to HDR_ACTION_ERROR.
     */
    private int readNextPacketSize() throws IOException {
        int result;
        byte[] header = new byte[2];
        int recvBytes = readBytes(header);
        if (recvBytes == 2) {

            byte[] opCodeBytes = Arrays.copyOfRange(header, 0, 1);
            int opcodeInt = byteArrayToInt(opCodeBytes);
            // 0x82 = Binary packet, first and last frame bits set
            if (opcodeInt == 0x82) {
                // Clears the top bit of the length byte (the mask flag), leaving the 7-bit length.
                header[1] &= 0x7f;

                byte[] sizeArray = Arrays.copyOfRange(header, 1, 2);
                int tmpSize = byteArrayToInt(sizeArray);
                // Example: bytes 0x7E, 0x01, 0x00 give a length of 256.
                if (tmpSize == 126) {
                    byte[] sizeDoubleArray = new byte[2];
                    recvBytes = readBytes(sizeDoubleArray);
                    if (recvBytes != 2) {
                        LogHelper.e(TAG, logMsg("Error getting packet size."));
                        result = HDR_ACTION_ERROR;
                    } else {
                        result = byteArrayToInt(sizeDoubleArray);
                    }
                } else if (tmpSize == 127) {
                    byte[] mesLenBytes = new byte[8];
                    recvBytes = readBytes(mesLenBytes);
                    if (recvBytes != 8) {
                        LogHelper.e(TAG, logMsg("Error getting packet size."));
                        result = HDR_ACTION_ERROR;
                    } else {
                        long fullSize = 0;
                        for (byte lenByte : mesLenBytes) {
                            // Builds the length big-endian, eight bits at a time.
                            fullSize = (fullSize << 8) | (lenByte & 0xFFL);
                        }

                        // The value is negative when the first length byte has its top bit set;
                        // either case would not fit an int size.
                        if (fullSize < 0 || fullSize > Integer.MAX_VALUE) {
                            LogHelper.e(TAG, logMsg("Size too big."));
                            result = HDR_ACTION_ERROR;
                        } else {
                            result = (int) fullSize;
                        }
                    }
                } else {
                    // Lengths 0 to 125 are used directly; for example, 0x05 gives a length of 5.
                    sizeArray = Arrays.copyOfRange(header, 1, 2);
                    result = byteArrayToInt(sizeArray);
                }
            } else if (opcodeInt == 0x88) {
                LogHelper.w(TAG, logMsg("Received connection close from server."));
                result = HDR_ACTION_DISCONNECT;
            } else if (opcodeInt == 0x89) {
                LogHelper.d(TAG, logMsg("Received ping from server."));
                result = HDR_ACTION_SEND_PONG;
            } else {
                LogHelper.e(TAG, logMsg("Unknown server opcode received: "
                        + byteArrayToHex(Arrays.copyOfRange(header, 0, 1))));
                result = HDR_ACTION_ERROR;
            }
        } else {
            LogHelper.e(TAG, logMsg("Error getting packet size."));
            result = HDR_ACTION_ERROR;
        }

        return result;
    }

    /**
     * Return the number of bytes read.
     * @param buffer byte array to read data into
     * @return number of bytes read
     * @throws IOException IOException
     */
    private int readBytes(byte[] buffer) throws IOException {
        // Returns fewer bytes than the buffer length only when the stream ends, and 0 when there
        // is no socket.
        int numReadBytes = 0;
        if (mClientSocket != null) {
            InputStream inputStream = mClientSocket.getInputStream();
            while (numReadBytes < buffer.length) {
                // This blocks if there are no pending bytes to read
                int numBytes = inputStream.read(buffer, numReadBytes, buffer.length - numReadBytes);

                // Stop reading if the socket stopped pumping bytes (connection was closed)
                if (numBytes == -1) {
                    LogHelper.e(TAG, logMsg("End of stream reached before reading all bytes"));
                    break;
                }
                numReadBytes += numBytes;
            }

            // If packets were received, we will reset the data read timer
            if (numReadBytes > 0) {
                // Any received byte restarts the full 10-second timeout.
                mPacketReadTimer.cancel();
                mPacketReadTimer.start();
            }
        }

        return numReadBytes;
    }

    /**
     * Reads in chunks of at most 64 KiB. For example, a 150000-byte packet is read as 65536 +
     * 65536 + 18928, with the last chunk in a fresh exact-size array.
     */
    private byte[] readPacket(int packetSize) throws IOException {
        int chunkSize = Math.min(packetSize, PACKET_READ_CHUNK_SIZE);
        ByteArrayOutputStream packetStream = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = packetSize;
        while (remaining > 0) {
            // The full-size chunk array can be reused because ByteArrayOutputStream.write copies
            // the bytes into its own buffer.
            byte[] part = remaining >= chunk.length ? chunk : new byte[remaining];
            int numRead = readBytes(part);
            packetStream.write(part, 0, numRead);
            // A short read means the stream ended, so the partial packet is returned as is.
            if (numRead < part.length) {
                break;
            }
            remaining -= numRead;
        }
        return packetStream.toByteArray();
    }

    private boolean writeBytes(byte[] buffer) {
        boolean success = false;
        if (mClientSocket != null) {
            try {
                OutputStream outputStream = mClientSocket.getOutputStream();
                outputStream.write(buffer);

                success = true;
            } catch (IOException e) {
                LogHelper.e(TAG, logMsg("Could not send bytes to server. "), e);
            }
        }

        return success;
    }

    /**
     * Big-endian conversion; for example, {0x01, 0x00} gives 256. Callers pass 1, 2 or 4 bytes,
     * and four 0xFF bytes give -1.
     */
    private int byteArrayToInt(byte[] b) {
        int value = 0;
        int size = b.length;
        for (int i = size - 1; i >= 0; i--) {
            value |= (b[i] & 0xFF) << (8 * (size - 1 - i));
        }
        return value;
    }

    /**
     * Example: byte 0x9A gives v = 154, high nibble 9 and low nibble 10, so the result is "0x9A".
     */
    private String byteArrayToHex(byte[] array) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[array.length * 2];
        for ( int j = 0; j < array.length; j++ ) {
            int v = array[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return "0x" + new String(hexChars);
    }

    /**
     * The null check makes a second call after the socket is cleared do nothing. Otherwise it
     * closes the socket, stops the timer, notifies the TCP listener, and releases the native
     * decoder for video.
     */
    private void disconnectTcp() {
        if (mClientSocket != null) {
            LogHelper.d(TAG, logMsg("Disconnecting socket."));

            try {
                mClientSocket.close();
            } catch (IOException e) {
                LogHelper.w(TAG, logMsg("Exception closign socket connection."), e);
            }

            mClientSocket = null;
            mPacketReadTimer.cancel();

            if (mTcpPacketListener != null) {
                mTcpPacketListener.onDisconnect();
            }

            if (mMediaType == MediaType.VIDEO_TCP) {
                mJniBridge.stopDecoding();
                mJniBridge.destroyNativePlayer();
            }
        }
    }

    /**
     * Unlike the TCP version there is no guard here, so each call disconnects, notifies both
     * listeners and destroys the native player.
     */
    private void disconnectRtp() {
        mJniBridge.disconnect();

        if (mRtpVideoListener != null) {
            mRtpVideoListener.onDisconnect();
        }

        if (mUdpAudioListener != null) {
            mUdpAudioListener.onDisconnect();
        }

        mJniBridge.destroyNativePlayer();
    }

    /**
     * Synchronized so a flag cleared on the timer or executor thread is seen by the reading loop.
     */
    private synchronized void setIsRunning(boolean run) {
        mRunning = run;
    }

    private synchronized boolean isRunning() {
        return mRunning;
    }

    /**
     * Prefixes log lines with the media type, so TCP video and audio readers can be told apart.
     */
    private String logMsg(String message) {
        return "[" + mMediaType.name() + "] " + message;
    }

    /**
     * Listener for decoded frames, to be notified of decoded packets.
     */
    private class NativeVideoListener implements JniBridge.PacketListener {

        /**
         * May be null, in which case packets are dropped and render-ready is ignored.
         */
        private final PacketReaderListener mPacketListener;
        /**
         * Set by the first failure callback and cleared by any later packet, so a burst of
         * failures triggers at most one stop.
         */
        private boolean mConnFailedReceived;

        public NativeVideoListener(PacketReaderListener listener) {
            mPacketListener = listener;
        }

        @Override
        public void onPacket(final byte[] data) {
            // Data flowing again means a later failure must be handled afresh.
            mConnFailedReceived = false;
            if (mPacketListener != null) {
                mThreadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mPacketListener.onPacketReceived(data);
                    }
                });
            }
        }

        @Override
        public void onRenderReady() {
            if (mPacketListener != null) {
                // Call onRenderReady method directly, not through the thread pool
                mPacketListener.onRenderReady();
            }
        }

        @Override
        public void onDisconnected() {
            LogHelper.d(TAG, "NativeVideoListener.onDisconnected()");
            // On a normal disconnection, we stop reading. The onDisconnect case will execute later
            asyncStopReading();
        }

        @Override
        public void onConnectionFailed() {
            if (!mConnFailedReceived) {
                // FEC recovery counts are stored in the session metrics before the player is torn
                // down.
                JniBridge.FecRecoveryInfo recoveryInfo = mJniBridge.getFecRecoveryInfo();
                if (recoveryInfo != null) {
                    mSessionMetrics.setFecRecoveryCount(recoveryInfo.recoveryCount);
                    mSessionMetrics.setFecRecoveryPercent(recoveryInfo.recoveryPercent);
                }
                mConnFailedReceived = true;
                // On a connection failure, we stop reading
                LogHelper.d(TAG, "NativeVideoListener.onConnectionFailed()");
                asyncStopReading();
            }
        }
    }

    /**
     * Listener for decoded frames, to be notified of decoded packets.
     */
    private class NativeAudioListener implements JniBridge.PacketListener {

        private final PacketReaderListener mPacketListener;
        private boolean mConnFailedReceived;

        public NativeAudioListener(PacketReaderListener listener) {
            mPacketListener = listener;
        }

        @Override
        public void onPacket(final byte[] data) {
            // Same reset as the video adapter: a packet re-arms failure handling.
            mConnFailedReceived = false;
            if (mPacketListener != null) {
                mThreadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mPacketListener.onPacketReceived(data);
                    }
                });
            }
        }

        @Override
        public void onRenderReady() { }

        @Override
        public void onDisconnected() {
            asyncStopReading();
        }

        @Override
        public void onConnectionFailed() {
            // Only the first failure since the last packet stops reading; unlike video, no FEC
            // metrics are recorded.
            if (!mConnFailedReceived) {
                mConnFailedReceived = true;
                asyncStopReading();
            }
        }
    }
}
