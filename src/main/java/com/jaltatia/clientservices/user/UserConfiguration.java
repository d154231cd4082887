package com.jaltatia.clientservices.user;

import com.jaltatia.clientservices.collaboration.WCSConfiguration;
import com.jaltatia.clientservices.dialingrules.DialingRulesConfiguration;
import com.jaltatia.clientservices.messaging.MessagingConfiguration;
import com.jaltatia.clientservices.presence.PresenceConfiguration;
import com.jaltatia.clientservices.provider.acs.ACSConfiguration;
import com.jaltatia.clientservices.provider.amm.AMMConfiguration;
import com.jaltatia.clientservices.provider.ces.CESConfiguration;
import com.jaltatia.clientservices.provider.conference.ConferenceConfiguration;
import com.jaltatia.clientservices.provider.ec500.EC500Configuration;
import com.jaltatia.clientservices.provider.http.HTTPUserConfiguration;
import com.jaltatia.clientservices.provider.ipo.IPOfficeConfiguration;
import com.jaltatia.clientservices.provider.ldap.LDAPConfiguration;
import com.jaltatia.clientservices.provider.ppm.PPMConfiguration;
import com.jaltatia.clientservices.provider.sip.SIPUserConfiguration;
import com.jaltatia.clientservices.provider.zang.ZangConfiguration;

/**
 * This class contains all of the UserServices parameters needed for configuration.
 * This class may include configuration for services not related to UserServices.
 */
@SuppressWarnings("WeakerAccess")
public class UserConfiguration {
    /**
     * Each sub-configuration gets its own new instance per UserConfiguration, so two
     * UserConfiguration objects never share one by default.
     */
    private SIPUserConfiguration mSIPUserConfiguration = new SIPUserConfiguration();
    private HTTPUserConfiguration mHTTPUserConfiguration = new HTTPUserConfiguration();
    private AMMConfiguration mAMMConfiguration = new AMMConfiguration();
    private ACSConfiguration mACSConfiguration = new ACSConfiguration();
    private CESConfiguration mCESConfiguration = new CESConfiguration();
    private LDAPConfiguration mLDAPConfiguration = new LDAPConfiguration();
    private ConferenceConfiguration mConferenceConfiguration = new ConferenceConfiguration();
    private DialingRulesConfiguration mDialingRulesConfiguration = new DialingRulesConfiguration();
    private EC500Configuration mEC500Configuration = new EC500Configuration();
    private IPOfficeConfiguration mIPOfficeConfiguration = new IPOfficeConfiguration();
    private PPMConfiguration mPPMConfiguration = new PPMConfiguration();
    private VideoUserConfiguration mVideoUserConfiguration = new VideoUserConfiguration();
    private WCSConfiguration mWCSConfiguration = new WCSConfiguration();
    private LocalContactConfiguration mLocalContactConfiguration = new LocalContactConfiguration();
    private PresenceConfiguration mPresenceConfiguration = new PresenceConfiguration();
    private ZangConfiguration mZangConfiguration = new ZangConfiguration();
    private MessagingConfiguration mMessagingConfiguration = new MessagingConfiguration();
    /**
     * Null unless native initialization or the setter assigns a path; no path validation is done
     * here.
     */
    private String mLocalCallLogFilePath;
    /**
     * Both flags default to false unless native initialization sets them.
     */
    private boolean mExternalAppInterfaceEnabled;
    private boolean mBandwidthRegulationEnabled;

    /**
     * Runs after the field initializers, so native defaults are applied on top of the freshly
     * created sub-configurations and may overwrite any of these fields.
     */
    public UserConfiguration() { initializeWithNativeConfiguration(); }

    /**
     * Get configuration for SIP providers.
     *
     * @return  SIP user configuration.
     */
    public SIPUserConfiguration getSIPUserConfiguration() { return mSIPUserConfiguration; }

    /**
     * Set configuration for SIP provider.
     *
     * @param aSIPUserConfiguration  The configuration to be set.
     */
    public void setSIPUserConfiguration( SIPUserConfiguration aSIPUserConfiguration ) { mSIPUserConfiguration = aSIPUserConfiguration; }

    /**
     * Get configuration for http providers.
     *
     * @return  HTTP user configuration.
     */
    public HTTPUserConfiguration getHTTPUserConfiguration() { return mHTTPUserConfiguration; }

    /**
     * Set configuration for http provider.
     *
     * @param aHTTPUserConfiguration  The configuration to be set.
     */
    public void setHTTPUserConfiguration( HTTPUserConfiguration aHTTPUserConfiguration ) { mHTTPUserConfiguration = aHTTPUserConfiguration; }

    /**
     * Get configuration for presence service.
     *
     * @return  Presence configuration.
     */
    public PresenceConfiguration getPresenceConfiguration() { return mPresenceConfiguration; }

    /**
     * Set configuration for presence service.
     *
     * @param aPresenceConfiguration  The configuration to be set.
     */
    public void setPresenceConfiguration( PresenceConfiguration aPresenceConfiguration ) { mPresenceConfiguration = aPresenceConfiguration; }

    /**
     * Gets video service configuration
     *
     * @return  Video user configuration
     */
    public VideoUserConfiguration getVideoUserConfiguration() { return mVideoUserConfiguration; }

    /**
     * Sets video service configuration
     *
     * @param aVideoUserConfiguration Video user configuration object that will be set
     */
    public void setVideoUserConfiguration( VideoUserConfiguration aVideoUserConfiguration) { mVideoUserConfiguration = aVideoUserConfiguration; }

    /**
     * Gets AMM configuration
     *
     * @return  AMM configuration
     */
    public AMMConfiguration getAMMConfiguration() { return mAMMConfiguration; }

    /**
     * Sets AMM configuration
     *
     * @param aAMMConfiguration AMM configuration object that will be set
     */
    public void setAMMConfiguration( AMMConfiguration aAMMConfiguration ) { mAMMConfiguration = aAMMConfiguration; }

    /**
     * Gets ACS configuration
     *
     * @return  ACS configuration
     */
    public ACSConfiguration getACSConfiguration() { return mACSConfiguration; }

    /**
     * Sets ACS configuration
     *
     * @param aACSConfiguration ACS configuration object that will be set
     */
    public void setACSConfiguration( ACSConfiguration aACSConfiguration ) { mACSConfiguration = aACSConfiguration; }

    /**
     * Gets CES configuration
     *
     * @return CES configuration
     */
    public CESConfiguration getCESConfiguration() { return mCESConfiguration; }

    /**
     * Sets CES configuration
     *
     * @param aCESConfiguration CES configuration object that will be set
     */
    public void setCESConfiguration( CESConfiguration aCESConfiguration ) { mCESConfiguration = aCESConfiguration; }

    /**
     * Gets LDAP configuration
     *
     * @return LDAP configuration
     */
    public LDAPConfiguration getLDAPConfiguration() { return mLDAPConfiguration; }

    /**
     * Sets LDAP configuration
     *
     * @param aLDAPConfiguration LDAP configuration object that will be set
     */
    public void setLDAPConfiguration( LDAPConfiguration aLDAPConfiguration ) { mLDAPConfiguration = aLDAPConfiguration; }

    /**
     * Gets Conference configuration
     *
     * @return Conference configuration
     */
    public ConferenceConfiguration getConferenceConfiguration() { return mConferenceConfiguration; }

    /**
     * Sets Conference configuration
     *
     * @param aConferenceConfiguration Conference configuration object that will be set
     */
    public void setConferenceConfiguration( ConferenceConfiguration aConferenceConfiguration ) { mConferenceConfiguration = aConferenceConfiguration; }

    /**
     * Gets DialingRules configuration
     *
     * @return DialingRules configuration
     */
    public DialingRulesConfiguration getDialingRulesConfiguration() { return mDialingRulesConfiguration; }

    /**
     * Sets DialingRules configuration
     *
     * @param aDialingRulesConfiguration DialingRules configuration object that will be set
     */
    public void setDialingRulesConfiguration( DialingRulesConfiguration aDialingRulesConfiguration ) { mDialingRulesConfiguration = aDialingRulesConfiguration; }

    /**
     * Gets EC500 configuration
     *
     * @return EC500 configuration
     */
    public EC500Configuration getEC500Configuration() { return mEC500Configuration; }

    /**
     * Sets EC500 configuration
     *
     * @param aEC500Configuration EC500 configuration object that will be set
     */
    public void setEC500Configuration( EC500Configuration aEC500Configuration ) { mEC500Configuration = aEC500Configuration; }

    /**
     * Gets IP Office configuration
     *
     * @return IP Office configuration
     */
    public IPOfficeConfiguration getIPOfficeConfiguration() { return mIPOfficeConfiguration; }

    /**
     * Sets IP Office configuration
     *
     * @param aIPOfficeConfiguration IP Office configuration object that will be set
     */
    public void setIPOfficeConfiguration( IPOfficeConfiguration aIPOfficeConfiguration ) { mIPOfficeConfiguration = aIPOfficeConfiguration; }

    /**
     * Gets PPM configuration
     *
     * @return  PPM configuration
     */
    public PPMConfiguration getPPMConfiguration() { return mPPMConfiguration; }

    /**
     * Sets PPM configuration
     *
     * @param aPPMConfiguration PPM configuration object that will be set
     */
    public void setPPMConfiguration( PPMConfiguration aPPMConfiguration ) { mPPMConfiguration = aPPMConfiguration; }

    /**
     * Gets WCS configuration
     *
     * @return  WCSConfiguration configuration
     */
    public WCSConfiguration getWCSConfiguration() { return mWCSConfiguration; }

    /**
     * Sets WCS configuration
     *
     * @param aWCSConfiguration WCS configuration object that will be set
     */
    public void setWCSConfiguration( WCSConfiguration aWCSConfiguration ) { mWCSConfiguration = aWCSConfiguration; }

    /**
     * Gets local contact configuration.
     *
     * @return  LocalContactConfiguration configuration.
     */
    public LocalContactConfiguration getLocalContactConfiguration() {
        return mLocalContactConfiguration;
    }

    /**
     * Sets local contact configuration.
     *
     * @param aLocalContactConfiguration Local contact configuration object to be set.
     */
    public void setLocalContactConfiguration(LocalContactConfiguration aLocalContactConfiguration) {
        // Any setter here accepts null and stores it, so a caller replacing a sub-configuration
        // must supply a usable instance.
        mLocalContactConfiguration = aLocalContactConfiguration;
    }

    /**
     * Gets Zang configuration
     *
     * @return   Returns Zang configuration object
     */
    public ZangConfiguration getZangConfiguration() { return mZangConfiguration; }

    /**
     * Sets Zang configuration
     *
     * @param aZangConfiguration Receives Zang configuration object
     */
    public void setZangConfiguration( ZangConfiguration aZangConfiguration ) { mZangConfiguration = aZangConfiguration; }

    /**
     * Gets the local call log file path.
     *
     * @return   Returns the local call log file path
     */
    public String getLocalCallLogFilePath() {
        return mLocalCallLogFilePath;
    }

    /**
     * Sets the local call log file path.
     *
     * @param aLocalCallLogFilePath Receives the local call log file path
     */
    public void setLocalCallLogFilePath( String aLocalCallLogFilePath ) {
        mLocalCallLogFilePath = aLocalCallLogFilePath;
    }

    /**
     * Returns if external interface like shared control, business card sharing are enabled.
     *
     * @return True in the case these services are enabled.
     */
    public boolean isExternalAppInterfaceEnabled() {
        return mExternalAppInterfaceEnabled;
    }

    /**
     * Enables/disable the external interface like shared control, business card sharing.
     *
     * @param aExternalAppInterfaceEnabled Enable/Disable the external interfaces.
     */
    public void setExternalAppInterfaceEnabled(boolean aExternalAppInterfaceEnabled) {
        // Only stores the flag; the services it enables read it elsewhere.
        mExternalAppInterfaceEnabled = aExternalAppInterfaceEnabled;
    }

    /**
     * Returns if bandwidth regulation is enabled for calls.
     *
     * @return True in the case the feature is enabled.
     */
    public boolean isBandwidthRegulationEnabled() {
        return mBandwidthRegulationEnabled;
    }

    /**
     * Enables/disable the bandwidth regulation.
     *
     * @param aBandwidthRegulationEnabled Enable/Disable the bandwidth regulation.
     */
    public void setBandwidthRegulationEnabled(boolean aBandwidthRegulationEnabled) {
        // Only stores the flag; it has no effect on calls already in progress from this class
        // alone.
        mBandwidthRegulationEnabled = aBandwidthRegulationEnabled;
    }

    /**
     * Gets Messaging configuration
     *
     * @return   Returns Messaging configuration object.
     */
    public MessagingConfiguration getMessagingConfiguration() {
        return mMessagingConfiguration;
    }

    /**
     * Sets Messaging configuration
     *
     * @param mMessagingConfiguration Messaging configuration object.
     */
    public void setMessagingConfiguration( MessagingConfiguration mMessagingConfiguration ) {
        // The parameter shadows the field, so this must stay qualified or the assignment would
        // only change the parameter.
        this.mMessagingConfiguration = mMessagingConfiguration;
    }

    private native void initializeWithNativeConfiguration();
}
