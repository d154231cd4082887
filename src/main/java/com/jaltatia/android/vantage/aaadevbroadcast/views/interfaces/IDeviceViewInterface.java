/*
 * Declares one callback that receives a UIAudioDevice and a flag saying whether a call is active.
 */
package com.jaltatia.android.vantage.aaadevbroadcast.views.interfaces;

import com.jaltatia.android.vantage.aaadevbroadcast.model.UIAudioDevice;

public interface IDeviceViewInterface {
    void onDeviceChanged(UIAudioDevice device, boolean isCallActive);
}
