/*
 * Stand-in for the desk phone's audio HAL behind AudioManager's setParameters/getParameters.
 * Robolectric's AudioManager refuses key=value strings without a trailing ';' and answers every
 * getParameters with null. This shadow keeps the key=value pairs set and answers with them
 * ("key=value", ';' between several keys, "" for an unknown key). The HAL routes voice to the
 * device a "voice_device=" request names and reports it as the "active_device".
 */
package com.jaltatia.clientservices.media;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

@Implements(AudioManager.class)
public class ShadowAudioHal extends ShadowAudioManager {

    private static final String VOICE_DEVICE = "voice_device";
    private static final String ACTIVE_DEVICE = "active_device";

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        String voiceDevice = getParameter(VOICE_DEVICE);
        // Mirrors the stored voice_device into active_device, overriding any active_device set in
        // the same call.
        if (keyValuePairs.contains(VOICE_DEVICE + "=") && voiceDevice != null) {
            super.setParameters(ACTIVE_DEVICE + "=" + voiceDevice + ";");
        }
    }

    @Implementation
    @Override
    protected String getParameters(String keys) {
        List<String> pairs = new ArrayList<>();
        for (String key : keys.split(";")) {
            String value = getParameter(key);
            if (value != null) {
                pairs.add(key + "=" + value);
            }
        }
        return String.join(";", pairs);
    }
}
