import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import upm.strongswan.client.StrongSwanClient;
import upm.strongswan.client.StrongSwanEventListener;
import upm.strongswan.protocol.SswCtrl.SswCtrlMessage;
import upm.strongswan.protocol.SswCtrl.StatusResponse;

/**
 * Example caller of the library. Usage: Example host port, then commands on standard input, one a
 * line: version, connect channelId suIp suPort suCard suPos imsi lainLen apn imei,
 * disconnect channelId, status channelId, quit.
 */
public class Example {
    /** A message as one line of JSON, with the fields at their defaults (such as SUCCESS) too. */
    static String json(MessageOrBuilder message) {
        try {
            return JsonFormat.printer().alwaysPrintFieldsWithNoPresence().omittingInsignificantWhitespace().print(message);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StrongSwanClient client = new StrongSwanClient(args[0], Integer.parseInt(args[1]));
        client.addEventListener(new StrongSwanEventListener() {
            public void statusChange(StatusResponse status) {
                System.out.println("event statusChange: " + json(status));
            }

            public void strongSwanDisconnect() {
                System.out.println("event strongSwanDisconnect");
            }

            public void strongSwanConnect() {
                System.out.println("event strongSwanConnect");
            }
        });
        client.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = line.trim().split("\\s+");
            try {
                CompletableFuture<SswCtrlMessage> reply = switch (w[0]) {
                    case "version" -> client.version();
                    case "connect" -> client.connect(Integer.parseInt(w[1]), w[2], Integer.parseInt(w[3]),
                            Integer.parseInt(w[4]), Integer.parseInt(w[5]), w[6], Integer.parseInt(w[7]), w[8], w[9]);
                    case "disconnect" -> client.disconnect(Integer.parseInt(w[1]));
                    case "status" -> client.status(Integer.parseInt(w[1]));
                    default -> throw new IllegalArgumentException("unknown command: " + w[0]);
                };
                System.out.println("reply: " + json(reply.get(5, TimeUnit.SECONDS)));
            } catch (Exception e) {
                System.out.println("failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        client.stop();
        // Exits at once rather than after the reader's one-second reconnect pause.
        System.exit(0);
    }
}
