/*
 * Applies the identity credential carried in each platform configuration text. The text is parsed
 * into SET name/value settings. A non-empty PKCS12_IDENTITY_CERT value is passed, together with
 * the PKCS12PASSWORD value, to the service's identity credential handler, and an absent or empty
 * one clears the installed credential. The VoIP registration flag is set from outside and is read
 * only for the log line written when login credentials arrive.
 */
package com.jaltatia.deskphoneservices;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Watches the platform configuration for what the desk-phone services apply themselves: the
 * identity credential (PKCS12_IDENTITY_CERT, base64 PKCS#12, with its PKCS12PASSWORD).
 */
class DeskphoneConfigurationMonitor {

    private static final String PKCS12_IDENTITY_CERT = "PKCS12_IDENTITY_CERT";
    private static final String PKCS12_PASSWORD = "PKCS12PASSWORD";

    private final DeskPhoneServiceInternal deskPhoneService;
    /**
     * Volatile so that a value written by setVoipRegistered on one thread is seen by the thread
     * that logs it in onNewLoginCredentials.
     */
    private volatile boolean voipRegistered;

    DeskphoneConfigurationMonitor(DeskPhoneServiceInternal deskPhoneService) {
        this.deskPhoneService = deskPhoneService;
    }

    void setVoipRegistered(boolean registered) {
        voipRegistered = registered;
    }

    /**
     * Installs the configuration's identity credential, or clears the installed one when the
     * configuration carries none.
     */
    void onNewConfiguration(String configuration) {
        Map<String, String> settings = parse(configuration);
        DeskPhoneIdentityCredentialHandler credentialHandler = deskPhoneService.getDeskPhoneIdentityCredentialHandler();
        String identityCertificate = settings.get(PKCS12_IDENTITY_CERT);
        // The parser stores a line such as "SET PKCS12_IDENTITY_CERT" with no value as an empty
        // string, so that line clears the credential just as a missing line does.
        if (identityCertificate == null || identityCertificate.isEmpty()) {
            credentialHandler.clearIdentityCredential();
        } else {
            // The password is null when the configuration has no PKCS12PASSWORD line, and it is
            // passed on as it is.
            credentialHandler.setIdentityCredential(identityCertificate, settings.get(PKCS12_PASSWORD));
        }
    }

    void onNewLoginCredentials(String credentials) {
        Log.d("New login credentials, VoIP registered=" + voipRegistered);
    }

    private static Map<String, String> parse(String configuration) {
        DeskPhoneSettingsFileParser parser = new DeskPhoneSettingsFileParser();
        try {
            parser.parseStream(new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // After a read error the settings parsed so far are still returned, so the caller gets
            // a possibly partial map instead of an exception.
            Log.w("Error parsing configuration: " + e.getMessage());
        }
        return parser.getSettingsMap();
    }
}
