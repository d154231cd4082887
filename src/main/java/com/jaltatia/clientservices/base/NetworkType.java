package com.jaltatia.clientservices.base;

/**
 * The kind of network the process uses: LAN (Ethernet or Wi-Fi), WAN (any other connected
 * network) or none.
 */
public enum NetworkType {
    /**
     * Ethernet and Wi-Fi both count as LAN; nothing here tells them apart.
     */
    LAN,
    WAN,
    NONE
}
