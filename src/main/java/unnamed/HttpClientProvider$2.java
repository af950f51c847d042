package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class HttpClientProvider$2 implements HostnameVerifier {
    final HttpClientProvider provider;

    HttpClientProvider$2(HttpClientProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return hostname.startsWith("service-") && hostname.endsWith(".example") || hostname.equals("192.168.0.10");
    }
}
