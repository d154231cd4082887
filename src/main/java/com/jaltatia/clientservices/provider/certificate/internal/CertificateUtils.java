package com.jaltatia.clientservices.provider.certificate.internal;

import com.jaltatia.clientservices.client.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Conversions between PEM text and X.509 certificates.
 */
public final class CertificateUtils {

    private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----\n";
    private static final String PEM_END = "\n-----END CERTIFICATE-----\n";

    private CertificateUtils() {
    }

    /**
     * @param pem a PEM-encoded certificate
     * @return the certificate, or null when the text is null or not a certificate
     */
    public static X509Certificate convertToX509Certificate(String pem) {
        if (pem == null) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
        } catch (CertificateException | RuntimeException e) {
            Log.w("CertificateUtils: not a PEM certificate: " + e.getMessage());
            return null;
        }
    }

    public static String convertToPEMString(X509Certificate certificate) throws CertificateEncodingException {
        return PEM_BEGIN + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded()) + PEM_END;
    }
}
