/*
 * Runs a request and reply client over one TCP socket to a control node, exchanging
 * length-delimited protobuf messages that are matched to callers by request id. Each request takes
 * the next id from a shared counter, parks its future in a concurrent map and is written under the
 * object's lock. One background thread reads replies, completes the matching future and passes
 * status responses to registered listeners. On any error that thread fails every pending future,
 * drops the socket, pauses and reconnects, opening each connection with a version handshake.
 * Requests fail at once until start has connected.
 */
package upm.strongswan.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.strongswan.protocol.SswCtrl.ConnectRequest;
import upm.strongswan.protocol.SswCtrl.DisconnectRequest;
import upm.strongswan.protocol.SswCtrl.ErrorCode;
import upm.strongswan.protocol.SswCtrl.SswCtrlMessage;
import upm.strongswan.protocol.SswCtrl.StatusRequest;
import upm.strongswan.protocol.SswCtrl.VersionRequest;
import upm.strongswan.protocol.SswCtrl.VersionResponse;

public class StrongSwanClient {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());

    String sswNode;
    int sswNodePort;

    /**
     * Ids start at 1 because the reader matches only replies whose id is above zero.
     */
    final AtomicInteger requestSequence = new AtomicInteger(1);

    String sessionId = UUID.randomUUID().toString();

    Socket socket;
    Thread thread;
    /**
     * Volatile because stop writes it from a caller thread while the reader thread polls it.
     */
    volatile boolean running = true;

    public StrongSwanClient(String sswNode, int sswNodePort) {
        this.sswNode = sswNode;
        this.sswNodePort = sswNodePort;
    }

    public void addEventListener(StrongSwanEventListener listener) {
        this.eventListeners.add(listener);
    }

    /**
     * The future completes when the reader thread reads a reply with the same id. It fails at once
     * when not connected or when the write throws. It also fails when a later read error fails all
     * pending requests.
     */
    CompletableFuture<SswCtrlMessage> sendMessage(SswCtrlMessage.Builder messageBuilder) {
        CompletableFuture<SswCtrlMessage> future = new CompletableFuture<>();

        if (!connected) {
            future.completeExceptionally(new RuntimeException(
                    String.format("Not connected: %s:%d", sswNode, sswNodePort)));
            return future;
        }

        SswCtrlMessage message = messageBuilder.build();
        try {
            logger.trace("Message to send:\n{}", message != null ? message.toString() : "Null");
            // Registered before writing, so a reply read before the write returns still finds its
            // future.
            awaitingRequests.put(messageBuilder.getRequestId(), future);
            OutputStream stream = socket.getOutputStream();
            synchronized (this) {
                // The lock keeps frames from concurrent callers from interleaving on the shared
                // stream.
                message.writeDelimitedTo(stream);
            }
            stream.flush();
        } catch (Exception ex) {
            logger.error("Socket send error.", ex);
            // Removed so the read-error path does not fail this future a second time.
            awaitingRequests.remove(messageBuilder.getRequestId());
            future.completeExceptionally(ex);
        }
        return future;
    }

    public CompletableFuture<SswCtrlMessage> connect(int channelId, String suIp, int suPort, int suCard, int suPos, String imsi, int lainLen, String apn, String imei) {
        logger.debug("ssw_ctrl connect channelId:{}, suIp:{}, suPort:{}, suCard:{}, suPos:{}, imsi:{}, lainLen:{}, apn:{}. imei:{}.",
                channelId, suIp, suPort, suCard, suPos, imsi, lainLen, apn, imei);
        SswCtrlMessage.Builder builder = SswCtrlMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setConnectRequest(ConnectRequest.newBuilder()
                        .setChannelId(channelId)
                        .setSimUnitAddr(suIp)
                        .setSimUnitPort(suPort)
                        .setSimUnitCard(suCard)
                        .setSimUnitPos(suPos)
                        .setSimImsi(imsi)
                        .setLainLen(lainLen)
                        .setApn(apn)
                        .setImei(imei));
        return sendMessage(builder);
    }

    public CompletableFuture<SswCtrlMessage> disconnect(int channelId) {
        logger.debug("ssw_ctrl disconnect channelId {}.", channelId);
        SswCtrlMessage.Builder builder = SswCtrlMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setDisconnectRequest(DisconnectRequest.newBuilder()
                        .setChannelId(channelId));
        return sendMessage(builder);
    }

    public CompletableFuture<SswCtrlMessage> status(int channelId) {
        SswCtrlMessage.Builder builder = SswCtrlMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setStatusRequest(StatusRequest.newBuilder()
                        .setChannelId(channelId));
        return sendMessage(builder);
    }

    public CompletableFuture<SswCtrlMessage> version() {
        SswCtrlMessage.Builder builder = SswCtrlMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setVersionRequest(VersionRequest.newBuilder());
        return sendMessage(builder);
    }

    /**
     * Set true as soon as the socket opens so the handshake request can pass the check in
     * sendMessage. Reset whenever the socket is closed.
     */
    private boolean connected = false;
    /**
     * Counts consecutive failed cycles and is reset only by a successful handshake. Listeners hear
     * of a disconnect only when it equals exactly 5: failures 1 to 4 are silent, the fifth
     * notifies and the sixth onward is silent again.
     */
    private int disconnectCounter = 0;
    private Map<Integer, CompletableFuture<SswCtrlMessage>> awaitingRequests = new ConcurrentHashMap<>();
    private List<StrongSwanEventListener> eventListeners = new ArrayList<>();
    /**
     * Starts the single reader thread that owns connecting, reading and reconnecting. Replies are
     * only read while it runs.
     */
    public void start() {
        this.thread = new Thread(() -> {
            while (this.running) {
                try {
                    if (socket == null) {
                        logger.info("Connecting to {}:{}", sswNode, sswNodePort);
                        socket = new Socket(sswNode, sswNodePort);
                        connected = true;
                        // Version handshake. Its handler runs on this thread when the reply is
                        // read. A failed handshake closes the socket, so the next read fails and
                        // takes the reconnect path below, with its pause and failure count.
                        version().handle((m, ex) -> {
                            if (ex == null) {
                                VersionResponse result = m.getVersionResponse();
                                if (result.getError() != ErrorCode.SUCCESS) {
                                    try {
                                        socket.close();
                                        connected = false;
                                    } catch (Exception ioe) {
                                        logger.error("Close socket error {}:{}.", sswNode, sswNodePort, ioe);
                                    }
                                } else {
                                    this.connected = true;
                                    this.disconnectCounter = 0;
                                    logger.info("Connected to {}:{}. Sswctrl version {}.{}", sswNode, sswNodePort, result.getMajorVer(), result.getMinorVer());
                                    //notify strongSwan connect event
                                    eventListeners.stream().forEach(listener -> listener.strongSwanConnect());
                                }
                            } else {
                                // Reached when the send failed, which runs this handler at once so
                                // the read below then fails on a null socket. It is also reached
                                // when the read-error path fails pending futures, and that path
                                // then finds the socket already null.
                                logger.error(ex);
                                try {
                                    socket.close();
                                    socket = null;
                                    connected = false;
                                } catch (Exception ioe) {
                                    logger.error("Close socket error {}:{}.", sswNode, sswNodePort, ioe);
                                }
                            }
                            // The handler's result is never read; it only exists for its side
                            // effects.
                            return m;
                        });
                    }
                    InputStream stream = socket.getInputStream();
                    // Blocks until a whole frame arrives. At end of stream the parse returns null,
                    // so the next line throws and the catch path reconnects.
                    SswCtrlMessage message = SswCtrlMessage.parseDelimitedFrom(stream);
                    logger.trace("Message received:\n{}", message != null ? message.toString() : "Null");
                    // Replies with no waiting future, such as one already failed, are dropped
                    // here.
                    if (message.getRequestId() > 0) {
                        CompletableFuture<SswCtrlMessage> future = awaitingRequests.remove(message.getRequestId());
                        if (future != null) {
                            future.complete(message);
                        }
                    }
                    // Checked for every message, so a reply to status reaches both its future and
                    // the listeners.
                    if (message.hasStatusResponse()) {
                        //notify strongSwan status change event
                        eventListeners.stream().forEach(listener -> listener.statusChange(message.getStatusResponse()));
                    }
                } catch (Exception ex) {
                    logger.error("Sswctrl socket thread error.", ex);
                    try {
                        // Pending replies cannot arrive on a new connection, so every waiting
                        // caller is failed with the same cause.
                        awaitingRequests.values().forEach(f -> f.completeExceptionally(ex));
                        awaitingRequests.clear();
                        if (socket != null) {
                            socket.close();
                            socket = null;
                            connected = false;
                        }
                        disconnectCounter++;
                        if (disconnectCounter == 5) {
                            eventListeners.stream().forEach(listener -> listener.strongSwanDisconnect());
                        }
                        // Gives one attempt per second at most. An interrupt during the pause is
                        // only logged, and the loop carries on.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        }, "Sswctrl");
        this.thread.start();
    }

    /**
     * Returns without waiting for the reader thread to end.
     */
    public void stop() {
        // Closing the socket ends a blocked read, and the loop, seeing the flag, ends after the
        // pause of its reconnect path.
        this.running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
            logger.error("Close socket error {}:{}.", sswNode, sswNodePort, ex);
        }
    }

}
