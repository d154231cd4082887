package com.jaltatia.clientservices.common;

/**
 * TLS protocol versions, by their protocol names.
 */
public enum TLSProtocolVersion {
    /**
     * Protocol names use the Java Secure Socket Extension spelling.
     */
    TLS_1_0("TLSv1"),
    TLS_1_1("TLSv1.1"),
    TLS_1_2("TLSv1.2"),
    TLS_1_3("TLSv1.3");

    private final String mProtocolName;

    TLSProtocolVersion(String protocolName) {
        mProtocolName = protocolName;
    }

    /**
     * @param version a constant's name or a protocol name ("TLSv1.2")
     * @return the version, or null when the text names none
     */
    public static TLSProtocolVersion convert(String version) {
        for (TLSProtocolVersion value : values()) {
            // Matches either spelling exactly and case-sensitively, e.g. "TLS_1_2" or "TLSv1.2"; a
            // null version matches nothing.
            if (value.name().equals(version) || value.mProtocolName.equals(version)) {
                return value;
            }
        }
        return null;
    }
}
