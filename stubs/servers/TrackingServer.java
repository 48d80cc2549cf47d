/*
 * Stand-in for the tracking server (an outside server, not rebuilt here). It accepts TraceMe's
 * TCP connections, reads its 64-byte position packets and prints one line each, decoded from the
 * bytes as PositionSender packs them.
 *
 * Run: java stubs/servers/TrackingServer.java [port]   (default 5050, the trackingPort resource)
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;

public class TrackingServer {
    private static final long GPS_EPOCH_MS = 315964800000L; // 6 January 1980 00:00 UTC

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Tracking server stand-in listening on port " + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            byte[] packet = new byte[64];
            while (true) {
                in.readFully(packet);
                System.out.println(decode(packet));
            }
        } catch (EOFException e) {
            // the app closed the connection
        } catch (IOException e) {
            System.out.println("connection error: " + e.getMessage());
        }
    }

    static int bigEndian(byte[] b, int from, int length) {
        int value = 0;
        for (int i = from; i < from + length; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    static int littleEndian16(byte[] b, int from) {
        return (b[from] & 0xFF) | ((b[from + 1] & 0xFF) << 8);
    }

    /** Bits [fromBit, fromBit + count) of b, placed at bit toBit of the result. */
    static int bits(byte b, int fromBit, int count, int toBit) {
        return ((b >> fromBit) & ((1 << count) - 1)) << toBit;
    }

    static String decode(byte[] b) {
        int imeiFirst = bigEndian(b, 1, 4);
        int imeiSecond = bigEndian(b, 23, 4);
        long time = GPS_EPOCH_MS + bigEndian(b, 32, 2) * 7L * 24 * 3600 * 1000 + (bigEndian(b, 11, 4) & 0xFFFFFFFFL);
        double latitude = bigEndian(b, 15, 4) * 180.0 / Integer.MAX_VALUE;
        double longitude = bigEndian(b, 19, 4) * 360.0 / Integer.MAX_VALUE;
        return String.format("server ID %s, time %s, lat %.6f, lon %.6f, alt %d m, speed %.3f m/s, accuracy %d m, "
                        + "battery %d%%, control %s, count %d, version %d%s",
                imeiFirst == 0 && imeiSecond == 0 ? "none" : imeiFirst + "|" + imeiSecond,
                Instant.ofEpochMilli(time), latitude, longitude, (short) bigEndian(b, 38, 2),
                littleEndian16(b, 9) * 0.005, littleEndian16(b, 5) * 1000 / 65535, littleEndian16(b, 7),
                control(b), bigEndian(b, 58, 4), bigEndian(b, 34, 4), (b[31] & 1) == 1 ? ", forced" : "");
    }

    /** The 10 control bytes: text, or the G frame's cell. */
    static String control(byte[] b) {
        if (b[48] != 'G') {
            return new String(b, 48, 10, java.nio.charset.StandardCharsets.US_ASCII);
        }
        int mcc = bits(b[50], 4, 3, 0) | bits(b[49], 0, 7, 3);
        int mnc = bits(b[51], 0, 6, 0) | bits(b[50], 0, 4, 6);
        int lac = bits(b[53], 0, 7, 0) | bits(b[52], 0, 7, 7);
        int cellId = bits(b[55], 0, 7, 0) | bits(b[54], 0, 7, 7);
        int signal = bits(b[56], 1, 5, 0);
        return String.format("G cell MCC %d MNC %d LAC %d CID %d signal %d", mcc, mnc, lac, cellId, signal);
    }
}
