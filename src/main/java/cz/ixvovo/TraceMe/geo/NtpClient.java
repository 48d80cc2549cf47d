package cz.ixvovo.TraceMe.geo;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {

    // Current time computed from the last NTP response
    private long ntpTime;

    private long lastSyncElapsed;

    private long roundTripDelay;

    /**
     * Java bytes are signed, so each one is mapped to 0..255 first, e.g. 0xF0 read as -16 becomes
     * 112 + 128 = 240.
     */
    private long readUInt32(byte[] buffer, int offset) {
        int r1 = buffer[offset];
        int r2 = buffer[offset + 1];
        int r3 = buffer[offset + 2];
        int r4 = buffer[offset + 3];

        if ((r1 & 0x80) == 128) {
            r1 = (r1 & 0x7f) + 128;
        }
        if ((r2 & 0x80) == 128) {
            r2 = (r2 & 0x7f) + 128;
        }
        if ((r3 & 0x80) == 128) {
            r3 = (r3 & 0x7f) + 128;
        }
        if ((r4 & 0x80) == 128) {
            r4 = (r4 & 0x7f) + 128;
        }

        return r4 + ((long) r2 << 16) + (((long) r1) << 24) + ((long) r3 << 8);
    }

    /**
     * Write NTP timestamp
     *
     * @param buffer  the packet buffer
     * @param offset  Writing position
     * @param timeInt Time to write (system time)
     */
    private void writeTimestamp(byte[] buffer, int offset, long timeInt) {
        // Date part
        long seconds = timeInt / 1000;
        long ntpSeconds = seconds + 2208988800L; // seconds from 1900 to 1970
        buffer[offset++] = (byte) (ntpSeconds >> 24);
        buffer[offset++] = (byte) (ntpSeconds >> 16);
        buffer[offset++] = (byte) (ntpSeconds >> 8);
        buffer[offset++] = (byte) (ntpSeconds >> 0);
        // Fraction
        long fractionLong = (timeInt - seconds * 1000);
        // Milliseconds become a 32-bit binary fraction, e.g. 500 ms gives 2147483648.
        fractionLong = 4294967296L * fractionLong / 1000;
        buffer[offset++] = (byte) (fractionLong >> 24);
        buffer[offset++] = (byte) (fractionLong >> 16);
        buffer[offset++] = (byte) (fractionLong >> 8);
        // Imprecise part to ensure uniqueness
        buffer[offset++] = (byte) (Math.random() * 255);
    }

    /**
     * Read NTP timestamp
     *
     * @param buffer the packet buffer
     * @param offset Read position
     * @return system time
     */
    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUInt32(buffer, offset);
        long fraction = readUInt32(buffer, offset + 4);
        // The inverse of writeTimestamp, e.g. fraction 0x80000000 reads back as 500 ms.
        long resultTime = ((seconds - 2208988800L) * 1000) + (fraction * 1000 / 0x100000000L);
        return resultTime;
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public boolean requestTime(String ntpHost, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(ntpHost);
            // The same buffer is reused for the response, so the transmit timestamp at offset 40
            // is overwritten by the server's.
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // set mode = 3 (client) and version = 3
            // mode is in low 3 bits of first byte
            // version is in bits 3-5 of first byte
            buffer[0] = 0x1B;

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);

            socket.send(request);

            // get response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            long responseTicks = SystemClock.elapsedRealtime();
            // Derived from monotonic ticks, so a change to the wall clock during the exchange does
            // not skew the response time.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // extract the results
            long originate = readTimestamp(buffer, 24);
            long receive = readTimestamp(buffer, 32);
            long transmit = readTimestamp(buffer, 40);
            long roundTripTime = responseTicks - requestTicks - (transmit - receive);
            // Standard NTP offset: the mean of the outbound and return differences between the two
            // clocks.
            long clockOffset = ((receive - originate) + (transmit - responseTime)) / 2;

            // A snapshot at the moment of the response; it does not advance, and lastSyncElapsed
            // records when it was taken.
            ntpTime = responseTime + clockOffset;

            lastSyncElapsed = responseTicks;
            roundTripDelay = roundTripTime;

        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }
}
