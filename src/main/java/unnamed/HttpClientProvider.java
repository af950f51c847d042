/*
 * Process-wide holder of Volley request queues. One is a plain queue, shared with an image loader
 * backed by a bitmap LRU cache. The other is a secure queue whose HTTPS connections trust only the
 * certificate bundled as a raw resource and check host names with ServiceHostnameVerifier. Queues
 * are created on first use with the context passed to that call and reused afterwards, and submit
 * always goes through the secure queue.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpClientProvider {
    private static HttpClientProvider instance;
    private RequestQueue plainClient;
    private RequestQueue secureClient;

    private ImageLoader imageLoader;

    private HttpClientProvider() {
    }

    /**
     * Reads the X.509 certificate from the raw resource into an empty in-memory key store, builds
     * trust managers from that store alone, and returns a TLS socket factory using them; any
     * failure is printed and yields null.
     */
    private static SSLSocketFactory createPinnedSocketFactory(Context appContext) {
        try {
            CertificateFactory cf;
            cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = appContext.getResources().openRawResource(AppResources.Raw.cert);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading from a null stream creates an empty store rather than reading one.
            keyStore.load(null, null);

            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Creating the SSLSocketFactory
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            return context.getSocketFactory();
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static HttpClientProvider getInstance() {
        // The second check under the class lock keeps concurrent first calls from creating two
        // instances.
        if (instance == null) {
            synchronized (HttpClientProvider.class) {
                if (instance == null) {
                    instance = new HttpClientProvider();
                }
            }
        }

        return instance;
    }

    private RequestQueue getSecureClient(Context context) {
        // Built once under the instance lock; the socket factory made at that moment is captured
        // by the stack for all later connections.
        synchronized (this) {
            if (secureClient == null) {
                final SSLSocketFactory socketFactory = createPinnedSocketFactory(context);
                secureClient = Volley.newRequestQueue(context, new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) throws IOException {
                        // Plain HTTP URLs get a default connection without the pinned factory or
                        // the host-name check.
                        if (!"https".equals(url.getProtocol())) {
                            return super.createConnection(url);
                        }

                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection)super.createConnection(url);

                        // If either setter throws, the error is printed and the connection is
                        // returned with whatever was already applied.
                        try {
                            httpsURLConnection.setSSLSocketFactory(socketFactory);
                            httpsURLConnection.setHostnameVerifier(new ServiceHostnameVerifier(HttpClientProvider.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return httpsURLConnection;
                    }
                });
            }

            return secureClient;
        }
    }

    public RequestQueue getPlainClient(Context context) {
        // Created on first call with the given context, without taking a lock.
        if (plainClient == null) {
            plainClient = Volley.newRequestQueue(context);
        }

        return plainClient;
    }

    public ImageLoader getImageLoader(Context context) {
        // Called first so plainClient is non-null before the image loader wraps it.
        getPlainClient(context);

        if (imageLoader == null) {
            imageLoader = new ImageLoader(plainClient, new BitmapLruCache());
        }

        return imageLoader;
    }

    /**
     * Requests always join the secure queue, which is created here on first use.
     */
    public <T> void submit(Request<T> request, Context context) {
        getSecureClient(context).add(request);
    }
}
