package com.jaltatia.clientservices.provider.unifiedportal;

import com.jaltatia.clientservices.credentials.CredentialProvider;

/**
 * Configuration options for Unified portal provider.
 */
public class UnifiedPortalConfiguration {

    private CredentialProvider mCredentialProvider;
    private String mServerURL;
    /**
     * Kept as a string such as 9.0.0; no format check is made here.
     */
    private String mMeetMeMinPortalVersion;

    /**
     * Constructor. Initializes configuration with default values.
     */
    public UnifiedPortalConfiguration() {
        // Fields start with whatever values the native configuration assigns; a field it leaves
        // unset stays null.
        initializeWithNativeConfiguration();
    }

    /**
     * Gets credential provider
     *
     * @return  Returns credential provider
     */
    public CredentialProvider getCredentialProvider() { return mCredentialProvider; }

    /**
     * Sets credential provider
     *
     * @param provider  Provider instance to be set
     */
    public void setCredentialProvider( CredentialProvider provider ) { mCredentialProvider = provider; }

    /**
     * Get Portal server URL
     *
     * @return   Returns Portal server URL
     */
    public String getServerURL() {
        return mServerURL;
    }

    /**
     * Sets Unified Portal server URL
     *
     * @param serverURL  The server URL, for example: https://203.0.113.10:8553
     */
    public void setServerURL( String serverURL ) { mServerURL = serverURL; }

    /**
     * Get minimum supported portal version for MeetMe
     *
     * @return  The minimum supported Portal version that supports MeetMe
     */
    public String getMeetMeMinPortalVersion() {
        return mMeetMeMinPortalVersion;
    }

    /**
     * Sets Portal version that is to be minimum supported version for MeetMe
     *
     * @param mMeetMeMinPortalVersion Minimum supported portal version for MeetMe, for example: 9.0.0
     */
    public void setMeetMeMinPortalVersion(String mMeetMeMinPortalVersion) {
        // The parameter shares the field's name, so the this qualifier is what makes the
        // assignment reach the field.
        this.mMeetMeMinPortalVersion = mMeetMeMinPortalVersion;
    }


    private native void initializeWithNativeConfiguration();
}
