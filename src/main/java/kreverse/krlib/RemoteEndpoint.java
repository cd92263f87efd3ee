/*
 * Fixed host and port pairs; the `KRClient` connect overloads that take an endpoint split one into
 * its host name and port.
 */
package kreverse.krlib;

public enum RemoteEndpoint {
    DE("knuddels.net", 2710),
    AT("knuddels.net", 2711),
    CH("knuddels.net", 2712),
    COM("knuddels.com", 2713),
    TEST("knuddels.net", 2720),
    MFC("knuddels.net", 4242);

    private String host;
    private int port;

    RemoteEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
