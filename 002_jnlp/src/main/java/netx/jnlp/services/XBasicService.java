/*
 * Implements BasicService for the launched application, returning the codebase from the launch
 * data and reporting online, no browser support.
 */
package netx.jnlp.services;

import java.net.URL;

import javax.jnlp.BasicService;

import netx.jnlp.LaunchMain;

/**
 * Basic implementation only; showing documents is not supported.
 */
class XBasicService implements BasicService {
    protected XBasicService() {
        super();
    }

    public URL getCodeBase() {
        // Throws NullPointerException if called before LaunchMain.main has stored the launch data.
        return LaunchMain.getInfo().codebase;
    }

    public boolean isOffline() {
        return false;
    }

    public boolean isWebBrowserSupported() {
        return false;
    }

    public boolean showDocument(URL url) {
        throw new UnsupportedOperationException();
    }
}
