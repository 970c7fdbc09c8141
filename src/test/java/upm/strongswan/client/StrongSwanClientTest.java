/*
 * Drives StrongSwanClient over loopback, against either an SswCtrlStub thread or a raw
 * ServerSocket that a test answers by hand, and checks its replies, refusals and listener events.
 * The listener registered by start puts every event into one queue, so tests read events in
 * arrival order through next. Request futures are read through reply, with a timeout. Tests that
 * need a handshaken client call startConnected, which consumes the connect event first. The stop
 * method runs after each test and closes the client and any stub.
 */
package upm.strongswan.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static upm.strongswan.protocol.SswCtrl.ErrorCode.FAILURE;
import static upm.strongswan.protocol.SswCtrl.ErrorCode.SUCCESS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import upm.strongswan.protocol.SswCtrl.ErrorCode;
import upm.strongswan.protocol.SswCtrl.SswCtrlMessage;
import upm.strongswan.protocol.SswCtrl.StatusResponse;
import upm.strongswan.protocol.SswCtrl.VersionResponse;
import upm.strongswan.stub.SswCtrlStub;

class StrongSwanClientTest {
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    /** What the listener got, in order: "connect", "disconnect" or a StatusResponse. */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    StrongSwanClient client;
    SswCtrlStub stub;

    void start(int port) {
        client = new StrongSwanClient(loopback.getHostAddress(), port);
        client.addEventListener(new StrongSwanEventListener() {
            public void statusChange(StatusResponse status) {
                events.add(status);
            }

            public void strongSwanDisconnect() {
                events.add("disconnect");
            }

            public void strongSwanConnect() {
                events.add("connect");
            }
        });
        client.start();
    }

    void startStub(int port) throws IOException {
        stub = new SswCtrlStub(port);
        new Thread(stub).start();
    }

    void startConnected() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so the stub can bind that same port.
        try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
            port = free.getLocalPort();
        }
        startStub(port);
        start(port);
        // Waiting for the connect event first means later requests go out after the handshake,
        // which refusesRequestsBeforeTheHandshake shows is required.
        assertEquals("connect", next());
    }

    Object next() throws InterruptedException {
        // Gives null after eight seconds with no event, so a missing event fails the comparing
        // assertion instead of blocking the test.
        return events.poll(8, SECONDS);
    }

    /**
     * A failed future surfaces as an ExecutionException wrapping its cause; five seconds bounds
     * each wait.
     */
    static SswCtrlMessage reply(CompletableFuture<SswCtrlMessage> future) throws Exception {
        return future.get(5, SECONDS);
    }

    CompletableFuture<SswCtrlMessage> connect(int channelId) {
        return client.connect(channelId, "127.0.0.1", 5000, 2, 3, "214010000000001", 2, "internet", "356938035643809");
    }

    String refusal() {
        // Returns the cause's message, the "Not connected: host:port" text that the refusal tests
        // compare.
        return assertThrows(ExecutionException.class, () -> reply(client.version())).getCause().getMessage();
    }

    /** Answers the version request that a raw server reads from the client. */
    static void answerVersion(Socket socket, ErrorCode error) throws IOException {
        // Reads one length-delimited request and echoes its request id, so the client can match
        // the reply to its outstanding version request.
        SswCtrlMessage.newBuilder().setRequestId(SswCtrlMessage.parseDelimitedFrom(socket.getInputStream()).getRequestId())
                .setVersionResponse(VersionResponse.newBuilder().setError(error)).build()
                .writeDelimitedTo(socket.getOutputStream());
    }

    @AfterEach
    void stop() throws IOException {
        client.stop();
        // Stays null in tests that serve with a raw ServerSocket.
        if (stub != null) {
            stub.close();
        }
    }

    @Test
    void startHandshakesAndVersionGivesTheServersVersion() throws Exception {
        startConnected();
        VersionResponse version = reply(client.version()).getVersionResponse();
        assertEquals(SUCCESS, version.getError());
        assertEquals(SswCtrlStub.MAJOR_VER, version.getMajorVer());
        assertEquals(SswCtrlStub.MINOR_VER, version.getMinorVer());
    }

    @Test
    void failedHandshakesPauseAndDisconnectWithoutConnectEvent() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, loopback)) {
            // Bounds each accept at five seconds, so a client that stops retrying fails the test
            // instead of hanging it.
            server.setSoTimeout(5000);
            long begin = System.nanoTime();
            start(server.getLocalPort());
            // The test expects five handshakes answered with FAILURE to take more than three
            // seconds in all, then exactly one disconnect event and no connect event.
            for (int i = 0; i < 5; i++) {
                try (Socket socket = server.accept()) {
                    answerVersion(socket, FAILURE);
                }
            }
            assertTrue(System.nanoTime() - begin > SECONDS.toNanos(3));
        }
        assertEquals("disconnect", next());
        assertTrue(events.isEmpty());
    }

    @Test
    void connectOpensAChannelOnceAndItsStatusIsPushed() throws Exception {
        startConnected();
        assertEquals(SUCCESS, reply(connect(3)).getConnectResponse().getError());
        // After the SUCCESS reply, the stub's unsolicited status for channel 3 reaches the
        // listener. A second connect to the same channel then gets FAILURE.
        StatusResponse pushed = (StatusResponse) next();
        assertEquals(3, pushed.getChannelId());
        assertTrue(pushed.getConnected());
        assertEquals(FAILURE, reply(connect(3)).getConnectResponse().getError());
    }

    @Test
    void disconnectClosesOnlyAConnectedChannel() throws Exception {
        startConnected();
        reply(connect(5));
        // Drops the status pushed for the connect, so the next event is the one caused by
        // disconnect.
        next();
        assertEquals(SUCCESS, reply(client.disconnect(5)).getDisconnectResponse().getError());
        assertFalse(((StatusResponse) next()).getConnected());
        // Channel 5 is no longer open, so a repeated disconnect fails.
        assertEquals(FAILURE, reply(client.disconnect(5)).getDisconnectResponse().getError());
    }

    @Test
    void statusRepliesAndReachesTheListeners() throws Exception {
        startConnected();
        StatusResponse status = reply(client.status(4)).getStatusResponse();
        assertEquals(4, status.getChannelId());
        assertFalse(status.getConnected());
        // A status reply is also delivered to the listeners, equal to the reply's own
        // StatusResponse.
        assertEquals(status, next());
    }

    @Test
    void refusesRequestsBeforeTheHandshake() {
        // Nothing is expected to listen on loopback port 1, so the handshake never completes and
        // the request is refused.
        start(1);
        assertEquals("Not connected: " + loopback.getHostAddress() + ":1", refusal());
    }

    @Test
    void outageFailsPendingRequestsThenDisconnectsOnceAndReconnects() throws Exception {
        CompletableFuture<SswCtrlMessage> pending;
        int port;
        try (ServerSocket server = new ServerSocket(0, 50, loopback)) {
            port = server.getLocalPort();
            start(port);
            try (Socket socket = server.accept()) {
                answerVersion(socket, SUCCESS);
                assertEquals("connect", next());
                // The status request is read but never answered, so this future stays pending
                // across the outage.
                pending = client.status(1);
                SswCtrlMessage.parseDelimitedFrom(socket.getInputStream());
                // Half-closing the client's own socket output makes its next send fail, so
                // status(2) must fail rather than hang.
                client.socket.shutdownOutput();
                assertThrows(ExecutionException.class, () -> reply(client.status(2)));
            }
        }
        // Closing the accepted socket and the server ends the connection. The unanswered request
        // then fails and one disconnect event follows. New requests are refused until a stub on
        // the same port lets the client handshake again.
        assertThrows(ExecutionException.class, () -> reply(pending));
        assertEquals("disconnect", next());
        assertEquals("Not connected: " + loopback.getHostAddress() + ":" + port, refusal());
        startStub(port);
        assertEquals("connect", next());
    }

    @Test
    void stopEndsTheReader() throws Exception {
        startConnected();
        client.stop();
        // Waits up to five seconds for the client's reader thread to end after stop.
        client.thread.join(5000);
        assertFalse(client.thread.isAlive());
    }
}
