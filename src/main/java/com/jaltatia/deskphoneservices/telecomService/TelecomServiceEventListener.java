/*
 * Callbacks that deliver the Telecom framework's accept, end, hold and unhold buttons, audio route
 * changes and mute changes on a call's connection to the implementer, each with the client Call it
 * concerns.
 */
package com.jaltatia.deskphoneservices.telecomService;

import android.telecom.CallAudioState;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.media.AudioDevice;

/**
 * The Telecom framework's user actions on a call's connection.
 */
public interface TelecomServiceEventListener {

    void onAcceptButtonClick(Call call, AudioDevice device);

    void onEndButtonClick(Call call);

    void onHoldButtonClick(Call call);

    void onUnholdButtonClick(Call call);

    void onCallAudioRouteChanged(Call call, CallAudioState callAudioState);

    void onCallTelecomMuteStateChanged(Call call, boolean muted);
}
