package com.jaltatia.deskphoneservices;

/**
 * The application's choice of desk-phone features, given to
 * {@link DeskPhoneServiceLibrary#initialize}.
 */
public class FeatureControl {
}
