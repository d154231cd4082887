package com.jaltatia.clientservices.call;

/**
 * Why a call was preempted.
 */
public enum CallPreemptionReason {
}
