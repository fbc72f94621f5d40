// Stand-in for TrueTime (com.instacart.library.truetime), which no registry here serves. It hands
// the SNTP query on to Apache Commons Net. The host may name a port as "host:port" (default 123).
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

/**
 * Network time: initialize asks the NTP host once for the offset of the local clock; now() is the
 * local clock corrected by it.
 */
public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static Long offset;

    private String ntpHost = "pool.ntp.org";
    private int connectionTimeout = 30000;

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public synchronized TrueTime withConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public synchronized void initialize() throws IOException {
        int colon = ntpHost.indexOf(':') == ntpHost.lastIndexOf(':') ? ntpHost.indexOf(':') : -1;
        String host = colon > 0 ? ntpHost.substring(0, colon) : ntpHost;
        int port = colon > 0 ? Integer.parseInt(ntpHost.substring(colon + 1)) : 123;

        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(connectionTimeout);
        try {
            client.open();
            TimeInfo time = client.getTime(InetAddress.getByName(host), port);
            time.computeDetails();
            if (time.getOffset() == null) {
                throw new IOException("No time from " + ntpHost);
            }
            offset = time.getOffset();
        } finally {
            client.close();
        }
    }

    /**
     * Throws IllegalStateException until initialize has succeeded once.
     */
    public static Date now() {
        if (offset == null) {
            throw new IllegalStateException("TrueTime is not initialized");
        }
        return new Date(System.currentTimeMillis() + offset);
    }
}
