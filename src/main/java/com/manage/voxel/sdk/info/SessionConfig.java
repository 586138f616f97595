/*
 * Parses the connection data for a streaming session and its protocol choices from JSON, with
 * enums for codecs, transports and touch input. The outer class reads host, port, token, session
 * id, sync key and stream size. ProtocolInfo maps lowercase strings to enum constants and builds
 * nested VideoTransportOptions and FecOptions from sub-objects. Inside ProtocolInfo, unset values
 * are covered by getter fallbacks: null enums and an empty fec type give defaults, and zero
 * numeric options give fixed defaults. A JSONException stops parsing early and keeps whatever
 * fields were read before it.
 */
package com.manage.voxel.sdk.info;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built either from explicit values or from a JSON object; there are no setters, so values are
 * fixed once constructed.
 */
public class SessionConfig {
    private static final String TAG = SessionConfig.class.getSimpleName();

    private String host;
    private int port;
    private String token;
    private int sessionId;
    private String syncKey;
    private int width;
    private int height;

    /**
     * Stores every argument as given with no range or null checks.
     */
    public SessionConfig(String host, int port, String token, int sessionId, String syncKey, int width, int height) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.sessionId = sessionId;
        this.syncKey = syncKey;
        this.width = width;
        this.height = height;
    }

    /**
     * Every key is optional; a missing key, or a null object, leaves the field at its Java default
     * of null or 0.
     */
    public SessionConfig(JSONObject data) {
        if (data != null) {
            // getString and getInt throw JSONException when a value can't be read as that type;
            // the catch then returns, so fields read before the bad key keep their values and
            // those after it stay unset.
            try {
                if (data.has("sessionHost"))
                    host = data.getString("sessionHost");
                if (data.has("sessionPort"))
                    port = data.getInt("sessionPort");
                if (data.has("sessionToken"))
                    token = data.getString("sessionToken");
                if (data.has("sessionId"))
                    sessionId = data.getInt("sessionId");
                if (data.has("syncKey"))
                    syncKey = data.getString("syncKey");
                if (data.has("streamWidth"))
                    width = data.getInt("streamWidth");
                if (data.has("streamHeight"))
                    height = data.getInt("streamHeight");
            } catch (JSONException e) {
                return;
            }
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The constants of this and the following enums are chosen in ProtocolInfo(JSONObject) by
     * exact lowercase string match, e.g. "h264" gives H264.
     */
    public enum VideoCodec {
        H264,
        JS,
    }

    public enum AudioCodec {
        OPUS,
        AAC,
        JS,
    }

    public enum VideoTransport {
        RTP,
        WEBSOCKET,
        JS,
    }

    public enum AudioTransport {
        DOUBLETIME,
        WEBSOCKET,
        JS,
    }

    public enum TouchType {
        DOUBLETIME,
        JS,
    }

    /**
     * Selects codecs, transports, touch input and FEC for a session. The no-argument constructor
     * sets every default, the full constructor stores values as given, and the JSON constructor
     * parses optional keys.
     */
    public static class ProtocolInfo {
        private static final VideoCodec DEFAULT_VIDEO_CODEC = VideoCodec.H264;
        private static final AudioCodec DEFAULT_AUDIO_CODEC = AudioCodec.OPUS;
        private static final VideoTransport DEFAULT_VIDEO_TRANSPORT = VideoTransport.RTP;
        private static final AudioTransport DEFAULT_AUDIO_TRANSPORT = AudioTransport.DOUBLETIME;
        private static final TouchType DEFAULT_TOUCH_TYPE = TouchType.DOUBLETIME;
        private static final String DEFAULT_FEC_TYPE = "wirehair";
        private static final boolean DEFAULT_AUDIO_ENABLED = true;

        // Protocols
        private VideoCodec videoCodec;
        private AudioCodec audioCodec;
        private VideoTransport videoTransport;
        private AudioTransport audioTransport;
        private String fecType;
        private TouchType touchType;
        private boolean audioEnabled;

        // Transport Options
        private VideoTransportOptions videoTransportOptions;
        /**
         * The no-argument and JSON constructors always leave both option objects non-null, even
         * after a parse error; toString calls them without checks, so the full constructor needs
         * non-null values here.
         */
        private FecOptions fecOptions;

        public ProtocolInfo() {
            defaultInit();
        }

        /**
         * Null enums or fecType passed here are covered later by the getter fallbacks; the two
         * option objects get no such fallback.
         */
        public ProtocolInfo(VideoCodec videoCodec, AudioCodec audioCodec, VideoTransport videoTransport,
                            AudioTransport audioTransport, TouchType touchType, String fecType, boolean audioEnabled,
                            VideoTransportOptions videoTransportOptions, FecOptions fecOptions) {
            this.videoCodec = videoCodec;
            this.audioCodec = audioCodec;
            this.videoTransport = videoTransport;
            this.audioTransport = audioTransport;
            this.fecType = fecType;
            this.touchType = touchType;
            this.audioEnabled = audioEnabled;
            this.videoTransportOptions = videoTransportOptions;
            this.fecOptions = fecOptions;
        }

        /**
         * A null object takes the same path as the no-argument constructor. Otherwise, an enum
         * field stays null unless its key holds a recognised string, and a null field makes the
         * getter return the default.
         */
        public ProtocolInfo(JSONObject protocolOptions) {
            if (protocolOptions == null) {
                defaultInit();
            } else {
                // Set before parsing so audio stays enabled if an exception stops reading before
                // the audioEnabled key is reached.
                audioEnabled = DEFAULT_AUDIO_ENABLED;
                try {
                    if (protocolOptions.has("videoCodec")) {
                        String videoCodecString = protocolOptions.getString("videoCodec");
                        // Matching is case-sensitive: "H264" or an unknown codec such as "vp8"
                        // leaves videoCodec null, and getVideoCodec then returns H264.
                        if (videoCodecString.equals("h264")) {
                            videoCodec = VideoCodec.H264;
                        } else if (videoCodecString.equals("js")) {
                            videoCodec = VideoCodec.JS;
                        }
                    }

                    if (protocolOptions.has("audioCodec")) {
                        String audioCodecString = protocolOptions.getString("audioCodec");
                        if (audioCodecString.equals("opus")) {
                            audioCodec = AudioCodec.OPUS;
                        } else if (audioCodecString.equals("aac")) {
                            audioCodec = AudioCodec.AAC;
                        } else if (audioCodecString.equals("js")) {
                            audioCodec = AudioCodec.JS;
                        }
                    }

                    if (protocolOptions.has("videoTransport")) {
                        String videoTransportString = protocolOptions.getString("videoTransport");
                        if (videoTransportString.equals("rtp")) {
                            videoTransport = VideoTransport.RTP;
                        } else if (videoTransportString.equals("websocket")) {
                            videoTransport = VideoTransport.WEBSOCKET;
                        } else if (videoTransportString.equals("js")) {
                            videoTransport = VideoTransport.JS;
                        }
                    }

                    if (protocolOptions.has("audioTransport")) {
                        String audioTransportString = protocolOptions.getString("audioTransport");
                        if (audioTransportString.equals("doubletime")) {
                            audioTransport = AudioTransport.DOUBLETIME;
                        } else if (audioTransportString.equals("websocket")) {
                            audioTransport = AudioTransport.WEBSOCKET;
                        } else if (audioTransportString.equals("js")) {
                            audioTransport = AudioTransport.JS;
                        }
                    }

                    // The JSON key is "touch", not "touchType".
                    if (protocolOptions.has("touch")) {
                        String touchString = protocolOptions.getString("touch");
                        if (touchString.equals("doubletime")) {
                            touchType = TouchType.DOUBLETIME;
                        } else if (touchString.equals("js")) {
                            touchType = TouchType.JS;
                        }
                    }

                    // Stored as given; an empty string is replaced by the default only in
                    // getFecType.
                    if (protocolOptions.has("fec"))
                        fecType = protocolOptions.getString("fec");

                    if (protocolOptions.has("audioEnabled"))
                        audioEnabled = protocolOptions.getBoolean("audioEnabled");
                    else
                        audioEnabled = true;

                    // A missing key still builds an options object from null, which fills in that
                    // object's defaults.
                    if (protocolOptions.has("videoTransportOptions"))
                        videoTransportOptions = new VideoTransportOptions(protocolOptions.getJSONObject("videoTransportOptions"));
                    else
                        videoTransportOptions = new VideoTransportOptions(null);

                    // Same pattern as the video options: a missing key yields an FecOptions with
                    // default code and group sizes.
                    if (protocolOptions.has("fecOptions"))
                        fecOptions = new FecOptions(protocolOptions.getJSONObject("fecOptions"));
                    else
                        fecOptions = new FecOptions(null);
                } catch (JSONException ex) {
                    // A failure can occur before the option objects are built; creating them here
                    // keeps getters and toString from meeting null.
                    if (videoTransportOptions == null)
                        videoTransportOptions = new VideoTransportOptions(null);
                    if (fecOptions == null)
                        fecOptions = new FecOptions(null);
                    return;
                }
            }
        }

        public VideoCodec getVideoCodec() {
            // Null here means the key was missing, held an unrecognised value, or was not reached
            // before a parse error.
            return videoCodec == null ? DEFAULT_VIDEO_CODEC : videoCodec;
        }

        public AudioCodec getAudioCodec() {
            return audioCodec == null ? DEFAULT_AUDIO_CODEC : audioCodec;
        }

        public VideoTransport getVideoTransport() {
            return videoTransport == null ? DEFAULT_VIDEO_TRANSPORT : videoTransport;
        }

        public AudioTransport getAudioTransport() {
            return audioTransport == null ? DEFAULT_AUDIO_TRANSPORT : audioTransport;
        }

        public TouchType getTouchType() {
            return touchType == null ? DEFAULT_TOUCH_TYPE : touchType;
        }

        public String getFecType() {
            // An empty string counts as unset, whereas the enum getters check only for null.
            return fecType == null || fecType.isEmpty() ? DEFAULT_FEC_TYPE : fecType;
        }

        /**
         * Has no fallback; after the early return on a parse error it keeps the default true
         * unless the key was already read.
         */
        public boolean getAudioEnabled() {
            return audioEnabled;
        }

        public VideoTransportOptions getVideoTransportOptions() {
            return videoTransportOptions;
        }

        public FecOptions getFecOptions() {
            return fecOptions;
        }

        /**
         * Sets all fields directly, so the getter fallbacks change nothing on this path.
         */
        private void defaultInit() {
            videoCodec = DEFAULT_VIDEO_CODEC;
            audioCodec = DEFAULT_AUDIO_CODEC;
            videoTransport = DEFAULT_VIDEO_TRANSPORT;
            audioTransport = DEFAULT_AUDIO_TRANSPORT;
            touchType = DEFAULT_TOUCH_TYPE;
            fecType = DEFAULT_FEC_TYPE;
            audioEnabled = DEFAULT_AUDIO_ENABLED;

            videoTransportOptions = new VideoTransportOptions(null);
            fecOptions = new FecOptions(null);
        }

        /**
         * RTP transport tuning. A stored value of exactly 0 means use the default, and the getters
         * check for it, so a missing key and an explicit 0 in JSON give the same result.
         */
        public static class VideoTransportOptions {
            private static final long DEFAULT_RTP_MAX_DELAY = 200;
            private static final int DEFAULT_RTP_MAX_SLICE = 1400;
            private static final int DEFAULT_RTP_QUEUE_SIZE = 20;

            private long rtpMaxDelay;
            private int rtpMaxSlice;
            private int rtpQueueSize;

            public VideoTransportOptions(long rtpMaxDelay, int rtpMaxSlice, int rtpQueueSize) {
                this.rtpMaxDelay = rtpMaxDelay;
                this.rtpMaxSlice = rtpMaxSlice;
                this.rtpQueueSize = rtpQueueSize;
            }

            /**
             * A null object sets the defaults directly. Otherwise missing keys leave 0, which the
             * getters replace. The queue size comes from the key rtp_reorder_queue.
             */
            public VideoTransportOptions(JSONObject options) {
                if (options == null) {
                    defaultInit();
                } else {
                    try {
                        if (options.has("rtp_max_delay"))
                            rtpMaxDelay = options.getLong("rtp_max_delay");
                        if (options.has("rtp_max_slice"))
                            rtpMaxSlice = options.getInt("rtp_max_slice");
                        if (options.has("rtp_reorder_queue"))
                            rtpQueueSize = options.getInt("rtp_reorder_queue");
                    } catch (JSONException ex) {
                        // Fields read before the failing key keep their values; the rest stay 0
                        // and fall back in the getters.
                        return;
                    }
                }
            }

            public long getRtpMaxDelay() {
                // Only exact zero falls back; a negative value such as -5 is returned unchanged.
                return rtpMaxDelay == 0 ? DEFAULT_RTP_MAX_DELAY : rtpMaxDelay;
            }

            public int getRtpMaxSlice() {
                return rtpMaxSlice == 0 ? DEFAULT_RTP_MAX_SLICE : rtpMaxSlice;
            }

            public int getRtpQueueSize() {
                return rtpQueueSize == 0 ? DEFAULT_RTP_QUEUE_SIZE : rtpQueueSize;
            }

            private void defaultInit() {
                rtpMaxDelay = DEFAULT_RTP_MAX_DELAY;
                rtpMaxSlice = DEFAULT_RTP_MAX_SLICE;
                rtpQueueSize = DEFAULT_RTP_QUEUE_SIZE;
            }
        }

        /**
         * FEC sizes using the same zero-means-default rule: {"group_size": 4} gives code size 2,
         * since the field stays 0, and group size 4.
         */
        public static class FecOptions {
            private static final int DEFAULT_CODE_SIZE = 2;
            private static final int DEFAULT_GROUP_SIZE = 8;

            private int codeSize;
            private int groupSize;

            public FecOptions(int codeSize, int groupSize) {
                this.codeSize = codeSize;
                this.groupSize = groupSize;
            }

            /**
             * Mirrors the VideoTransportOptions parser. A parse error on group_size keeps any
             * code_size already read.
             */
            public FecOptions(JSONObject options) {
                if (options == null) {
                    defaultInit();
                } else {
                    try {
                        if (options.has("code_size"))
                            codeSize = options.getInt("code_size");
                        if (options.has("group_size"))
                            groupSize = options.getInt("group_size");
                    } catch (JSONException ex) {
                        return;
                    }
                }
            }

            public int getCodeSize() {
                return codeSize == 0 ? DEFAULT_CODE_SIZE : codeSize;
            }

            public int getGroupSize() {
                return groupSize == 0 ? DEFAULT_GROUP_SIZE : groupSize;
            }

            private void defaultInit() {
                codeSize = DEFAULT_CODE_SIZE;
                groupSize = DEFAULT_GROUP_SIZE;
            }
        }

        /**
         * Prints effective values through the getters, so defaults appear in place of null or
         * zero. audioEnabled comes straight from the field because it has no fallback.
         */
        @Override
        public String toString() {
            return String.format(Locale.ENGLISH,
                    "Protocol Info: [" +
                            "videoCodec: %s, audioCodec: %s, videoTransport: %s, audioTransport: %s, touchType: %s, fecType: %s, audioEnabled: %s" +
                            "]\n- " +
                            "Video Transport Options: [" +
                            "rtpMaxDelay: %d, rtpMaxSlice: %d, rtpQueueSize: %d" +
                            "]\n- " +
                            "Fec Options: [" +
                            "codeSize: %d, groupSize: %d" +
                            "]",
                    getVideoCodec().name(), getAudioCodec().name(), getVideoTransport().name(), getAudioTransport().name(),
                    getTouchType().name(), getFecType(), Boolean.toString(audioEnabled),

                    videoTransportOptions.getRtpMaxDelay(), videoTransportOptions.getRtpMaxSlice(), videoTransportOptions.getRtpQueueSize(),

                    fecOptions.getCodeSize(), fecOptions.getGroupSize());
        }
    }

    /**
     * Prints fields as stored with no defaults applied; unset strings show as "null" and unset
     * ints as 0.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "Session Config: [" +
                        "host: %s, port: %d, token: %s, sessionId: %d, syncKey: %s, width: %d, height: %d" +
                        "]",
                getHost(), getPort(),
                getToken(), getSessionId(), getSyncKey(),
                getWidth(), getHeight()
        );
    }
}
