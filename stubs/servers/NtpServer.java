/*
 * Stand-in for an NTP server (an outside server, not rebuilt here). It answers NTP client
 * requests on UDP with its own clock shifted by the given offset. TraceMe asks 0.pool.ntp.org:
 * point that name at this machine (a hosts entry, e.g. "127.0.0.1 0.pool.ntp.org").
 *
 * Run (as root for port 123): java stubs/servers/NtpServer.java [offsetSeconds] [port]
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class NtpServer {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    public static void main(String[] args) throws IOException {
        long offsetMs = args.length > 0 ? Long.parseLong(args[0]) * 1000 : 0;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 123;
        try (DatagramSocket socket = new DatagramSocket(port)) {
            System.out.println("NTP stand-in on UDP " + port + ", offset " + offsetMs + " ms");
            byte[] buffer = new byte[48];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMs;
                byte[] reply = new byte[48];
                // Every reply says version 3, whatever the request carried, whereas a real NTP
                // server echoes the client's version. The reference timestamp, root delay and
                // dispersion also stay zero.
                reply[0] = 0x1C; // version 3, mode 4 (server)
                reply[1] = 1;    // stratum
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = the client's transmit time
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis() + offsetMs);
                socket.send(new DatagramPacket(reply, reply.length, request.getAddress(), request.getPort()));
                System.out.println("answered " + request.getAddress().getHostAddress());
            }
        }
    }

    static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
