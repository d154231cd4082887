package com.jaltatia.deskphoneservices;

import android.content.Context;

import com.jaltatia.clientservices.client.Client;

/**
 * Tells the platform when the client needs the microphone.
 */
class MicrophoneNeededRequester {

    MicrophoneNeededRequester(Context context, Client client) {
    }
}
