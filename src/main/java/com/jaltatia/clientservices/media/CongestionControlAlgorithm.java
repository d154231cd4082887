package com.jaltatia.clientservices.media;

/**
 * Congestion control algorithm of outgoing video.
 */
public enum CongestionControlAlgorithm {
    GOOGLE,
    /**
     * OFF sends outgoing video without congestion-based rate adaptation.
     */
    OFF,
    JALTATIA
}
