// Stand-in for the relay server that RelayClient joins (outside code these machines cannot
// reach). Rooms at /room/<CODE>?role=glasses|phone|viewer on 127.0.0.1:<port>: the glasses'
// messages go to the room's phones and viewers, a phone's go to the room's glasses, "ping" is
// answered "pong", and the glasses get {"relay":{"phone":N,"viewer":M}} as peers come
// and go. Run: java -cp <Java-WebSocket and slf4j-api jars> stubs/RelayStub.java <port>
package stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RelayStub extends WebSocketServer {
    private static final Pattern PATH = Pattern.compile("^/room/([A-Za-z0-9]+)\\?(?:.*&)?role=(glasses|phone|viewer)(?:&.*)?$");

    private record Peer(String room, String role) {}

    public RelayStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Matcher m = PATH.matcher(handshake.getResourceDescriptor());
        if (!m.matches()) { conn.close(1008, "expected /room/<code>?role=glasses|phone|viewer"); return; }
        Peer p = new Peer(m.group(1).toUpperCase(), m.group(2));
        conn.setAttachment(p);
        presence(p.room());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer p = conn.getAttachment();
        if (p != null && !p.role().equals("glasses")) presence(p.room());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (message.equals("ping")) { conn.send("pong"); return; }
        forward(conn, c -> c.send(message));
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        forward(conn, c -> c.send(bytes.duplicate()));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("relay: " + ex.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("relay stand-in on ws://127.0.0.1:" + getPort());
    }

    /** Glasses talk to the room's phones and viewers; phones talk to the room's glasses. */
    private void forward(WebSocket from, Consumer<WebSocket> send) {
        Peer p = from.getAttachment();
        if (p == null || p.role().equals("viewer")) return;
        for (WebSocket c : getConnections()) {
            Peer q = c.getAttachment();
            if (c == from || q == null || !c.isOpen() || !q.room().equals(p.room())) continue;
            if (p.role().equals("glasses") != q.role().equals("glasses")) send.accept(c);
        }
    }

    private void presence(String room) {
        int phones = 0, viewers = 0;
        for (WebSocket c : getConnections()) {
            Peer q = c.getAttachment();
            if (q == null || !c.isOpen() || !q.room().equals(room)) continue;
            if (q.role().equals("phone")) phones++;
            if (q.role().equals("viewer")) viewers++;
        }
        String msg = "{\"relay\":{\"phone\":" + phones + ",\"viewer\":" + viewers + "}}";
        for (WebSocket c : getConnections()) {
            Peer q = c.getAttachment();
            if (q != null && c.isOpen() && q.room().equals(room) && q.role().equals("glasses")) c.send(msg);
        }
    }

    public static void main(String[] args) {
        new RelayStub(Integer.parseInt(args[0])).start();
    }
}
