package com.dorvofen.core.internal;

/**
 * The one setting that points the SDK's servers at another machine, e.g. a local stand-in.
 * <p>
 * Set the system property {@value #PROPERTY} to a base such as {@code http://127.0.0.1:8080};
 * every URL built through {@link #of(String)} then keeps its path and query but goes to that base:
 * {@code https://laas-api.sdk-vendor.example/v1.0/authApp} becomes
 * {@code http://127.0.0.1:8080/v1.0/authApp}. Unset (the default), the code's own URLs are used
 * unchanged.
 */
public final class BaseUrl {

    public static final String PROPERTY = "dorvofen.baseUrl";

    private BaseUrl() {
    }

    public static String of(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        int host = url.indexOf("://");
        int path = url.indexOf('/', host < 0 ? 0 : host + 3);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return path < 0 ? base : base + url.substring(path);
    }
}
