/*
 * A browser-compatible spec is built that carries over any configured cookie date patterns. An
 * instance initializer in an anonymous subclass then swaps in its own path attribute handler.
 */
package com.jaltatia.clientservices.network.http;

import java.util.Collection;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.impl.cookie.BasicPathHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;

/**
 * The "ignorepath" cookie spec: browser-compatible cookies, except that a cookie's path neither
 * rejects it (a path other than the request's) nor limits the requests it is sent with.
 */
class CustomCookieSpecFactory implements CookieSpecFactory {

    @Override
    public CookieSpec newInstance(HttpParams params) {
        // This stays null when params or the date-pattern parameter is absent, which leaves
        // BrowserCompatSpec with its own default patterns.
        String[] datePatterns = null;
        if (params != null) {
            Collection<?> patterns = (Collection<?>) params.getParameter(CookieSpecPNames.DATE_PATTERNS);
            if (patterns != null) {
                datePatterns = patterns.toArray(new String[0]);
            }
        }
        return new BrowserCompatSpec(datePatterns) {
            {
                // This runs after the superclass constructor, so it replaces the path handler
                // registered there under the same attribute name. The inherited parse step, which
                // stores the cookie's path, is kept.
                registerAttribHandler(ClientCookie.PATH_ATTR, new BasicPathHandler() {
                    @Override
                    public void validate(Cookie cookie, CookieOrigin origin) {
                    }

                    @Override
                    public boolean match(Cookie cookie, CookieOrigin origin) {
                        return true;
                    }
                });
            }
        };
    }
}
