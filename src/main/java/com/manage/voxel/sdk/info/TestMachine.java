/*
 * Describes a test endpoint by datacenter, host and port, all fixed at construction. It also
 * carries a mutable latency value, which reads 0 until setLatency is called.
 */
package com.manage.voxel.sdk.info;

import java.util.Locale;

public class TestMachine {
    private final String datacenter;
    private final String host;
    private final int port;
    private int latency;

    public TestMachine(String datacenter, String host, int port) {
        this.datacenter = datacenter;
        this.host = host;
        this.port = port;
    }

    public String getDatacenter() {
        return this.datacenter;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getLatency() {
        return this.latency;
    }

    @Override
    public String toString() {
        // Leaves out the datacenter; the latency printed is 0 if it was never set.
        return String.format(Locale.ENGLISH, "TestMachine <%s:%d, latency: %d>",
                this.host, this.port, this.latency);
    }
}
