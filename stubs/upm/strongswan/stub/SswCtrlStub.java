/*
 * Stand-in for the ssw_ctrl control server, to run the client here: it drives no IPsec daemon and
 * answers from its own table of channels, built from the requests it gets. It listens on this
 * machine only and serves one client connection at a time.
 */
package upm.strongswan.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.google.protobuf.TextFormat;

import upm.strongswan.protocol.SswCtrl.ConnectRequest;
import upm.strongswan.protocol.SswCtrl.ConnectResponse;
import upm.strongswan.protocol.SswCtrl.DisconnectResponse;
import upm.strongswan.protocol.SswCtrl.ErrorCode;
import upm.strongswan.protocol.SswCtrl.SswCtrlMessage;
import upm.strongswan.protocol.SswCtrl.StatusResponse;
import upm.strongswan.protocol.SswCtrl.VersionResponse;

public class SswCtrlStub implements Runnable, Closeable {
    public static final int MAJOR_VER = 1;
    public static final int MINOR_VER = 2;

    private final ServerSocket server;
    private volatile Socket client;
    /** The connected channels, with the parameters they were connected with. */
    private final Map<Integer, ConnectRequest> channels = new HashMap<>();

    public SswCtrlStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Usage: SswCtrlStub port */
    public static void main(String[] args) throws IOException {
        System.out.println("ssw_ctrl stand-in listening on port " + args[0]);
        new SswCtrlStub(Integer.parseInt(args[0])).run();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                SswCtrlMessage request;
                while ((request = SswCtrlMessage.parseDelimitedFrom(socket.getInputStream())) != null) {
                    answer(request, socket.getOutputStream());
                }
            } catch (IOException e) {
                System.out.println("ssw_ctrl stand-in: " + e.getMessage());
            }
        }
    }

    private void answer(SswCtrlMessage request, OutputStream out) throws IOException {
        System.out.println("ssw_ctrl stand-in got: " + TextFormat.shortDebugString(request));
        SswCtrlMessage.Builder reply = SswCtrlMessage.newBuilder().setRequestId(request.getRequestId());
        int channel = 0;
        boolean changed = false;
        switch (request.getContentCase()) {
            case VERSION_REQUEST -> reply.setVersionResponse(VersionResponse.newBuilder()
                    .setMajorVer(MAJOR_VER).setMinorVer(MINOR_VER));
            case CONNECT_REQUEST -> {
                channel = request.getConnectRequest().getChannelId();
                changed = channels.putIfAbsent(channel, request.getConnectRequest()) == null;
                reply.setConnectResponse(ConnectResponse.newBuilder().setError(result(changed)));
            }
            case DISCONNECT_REQUEST -> {
                channel = request.getDisconnectRequest().getChannelId();
                changed = channels.remove(channel) != null;
                reply.setDisconnectResponse(DisconnectResponse.newBuilder().setError(result(changed)));
            }
            case STATUS_REQUEST -> reply.setStatusResponse(status(request.getStatusRequest().getChannelId()));
            default -> {
                return;
            }
        }
        reply.build().writeDelimitedTo(out);
        if (changed) {
            // Unsolicited: request id 0.
            SswCtrlMessage.newBuilder().setStatusResponse(status(channel)).build().writeDelimitedTo(out);
        }
    }

    private static ErrorCode result(boolean ok) {
        return ok ? ErrorCode.SUCCESS : ErrorCode.FAILURE;
    }

    private StatusResponse status(int channel) {
        return StatusResponse.newBuilder().setChannelId(channel)
                .setConnected(channels.containsKey(channel)).build();
    }

    /** Stops listening and drops the client, as a server that goes away. */
    @Override
    public void close() throws IOException {
        server.close();
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
    }
}
