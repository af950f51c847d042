/*
 * Accepts a TLS hostname by its text alone, never consulting the session: either a name that
 * starts with "service-" and ends with ".example", or one fixed literal host.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class ServiceHostnameVerifier implements HostnameVerifier {
    final HttpClientProvider provider;

    ServiceHostnameVerifier(HttpClientProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return hostname.startsWith("service-") && hostname.endsWith(".example") || hostname.equals("192.168.0.10");
    }
}
