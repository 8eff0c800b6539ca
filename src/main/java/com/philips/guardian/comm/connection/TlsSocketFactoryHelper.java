/*
 * Builds an SSLSocketFactory whose trust store holds only one X.509 certificate bundled as a raw
 * resource, so its connections trust server chains that end in that certificate rather than the
 * system authorities. getSocketFactory reads the certificate, builds the factory and caches it in
 * a static field for later calls. Read and setup failures surface as RuntimeExceptions.
 */
package com.philips.guardian.comm.connection;

import android.content.res.Resources;

import com.philips.guardian.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TlsSocketFactoryHelper {

    private static SSLSocketFactory socketFactory;

    public static SSLSocketFactory getSocketFactory(Resources resources) {
        // A null certificate leaves the cache empty and returns null, so the next call tries
        // again.
        if (socketFactory == null) {
            Certificate certificate = readCertificateFromFile(
                    resources.openRawResource(R.raw.dephilipsiv));
            if (certificate != null) {
                socketFactory = createSocketFactoryWithCertificate(certificate);
            }
        }

        return socketFactory;
    }

    private static Certificate readCertificateFromFile(InputStream inputStream) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // try-with-resources closes the buffered wrapper, and with it the raw resource stream,
            // even when parsing fails.
            try (InputStream caInput = new BufferedInputStream(inputStream)) {
                Certificate certificate = certificateFactory.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) certificate).getSubjectDN());

                return certificate;
            }
        }
        catch (CertificateException | IOException e) {
            throw new RuntimeException("Could not read the certificate.", e);
        }
    }

    private static SSLSocketFactory createSocketFactoryWithCertificate(Certificate certificate) {
        try {
            // Create a KeyStore containing our trusted certificate
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; a KeyStore must be loaded before entries
            // can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);

            // Create a TrustManager that trusts the certificate from our KeyStore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager, with the last of the default protocols
            String[] protocols = SSLContext.getDefault().getDefaultSSLParameters().getProtocols();
            // Takes the last protocol in the default list; if that list were TLSv1, TLSv1.1,
            // TLSv1.2, the context would use TLSv1.2.
            SSLContext context = SSLContext.getInstance(protocols[protocols.length - 1]);
            // No key managers are given, so no client certificate is offered, and the null random
            // source selects the default.
            context.init(null, tmf.getTrustManagers(), null);

            return context.getSocketFactory();
        }
        catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("Could not create the SSL Socket Factory.", e);
        }
    }
}
