package com.jaltatia.deskphoneservices;

import android.content.Context;

import com.jaltatia.clientservices.client.Client;

/**
 * Platform administrator events for the client.
 */
class DeskPhoneAdminEventsController {

    DeskPhoneAdminEventsController(Context context, Client client) {
    }
}
