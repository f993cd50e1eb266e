package gameserver.https;

import gameserver.GameServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in transport for https:// (registered with -Djava.protocol.handler.pkgs=gameserver): opens
 * plain http to the game-server stand-in on loopback, whatever the host, keeping the path and
 * query and sending the original host in the Host header. Nothing leaves this machine; with the
 * stand-in stopped the connection is refused.
 */
public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, Proxy.NO_PROXY);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        int port = Integer.getInteger(GameServer.PORT_PROPERTY, 9);
        URLConnection connection = new URL("http", "127.0.0.1", port, url.getFile())
                .openConnection(Proxy.NO_PROXY);
        connection.setRequestProperty("Host", url.getHost());
        return connection;
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
