/* Stand-in of the platform: the server's address, the setting "warn.url.domain" (default http://localhost:8080/hr). */
package kd.bos.url;

public final class UrlService {
    public static final String DOMAIN_PROPERTY = "warn.url.domain";

    private UrlService() {
    }

    /** The address of the server with its context path, without a trailing '/'. */
    public static String getDomainContextUrl() {
        String url = System.getProperty(DOMAIN_PROPERTY, "http://localhost:8080/hr").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
