package com.jaltatia.deskphoneservices;

/**
 * The desk phone's handsets and headsets that go on and off hook.
 */
public enum HandsetType {
    WIRED_HANDSET,
    WIRED_HEADSET,
    WIRED_USB_HEADSET,
    CORDLESS_HANDSET
}
