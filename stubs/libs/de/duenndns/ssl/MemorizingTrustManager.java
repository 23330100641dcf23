// Stand-in for MemorizingTrustManager: the platform's trust managers, with no user to ask about unknown certificates.
package de.duenndns.ssl;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MemorizingTrustManager {

    /** getInstanceList: trusts what the platform's default trust store trusts. */
    public static TrustManager[] getInstanceList(Context context) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
