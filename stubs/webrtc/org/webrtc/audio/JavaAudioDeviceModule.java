// Stand-in for the WebRTC engine (no media moves).
package org.webrtc.audio;

import android.content.Context;

/** Accepted by PeerConnectionFactory.Builder; no audio device is opened. */
public class JavaAudioDeviceModule {
    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) {
        return new Builder();
    }

    /** The flags would pick hardware audio effects; with no audio there is nothing to keep. */
    public static class Builder {
        private Builder() {}

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
