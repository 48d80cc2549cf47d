/*
 * Keeps one TCP socket to the tracking server for the whole process. connect moves the state from
 * Offline to Connecting to Online and opens the socket on its own thread; disconnect closes it and
 * returns to Offline. Both methods are synchronized on the enum, while the volatile streams and
 * state let other threads read them without locking.
 */
package cz.ixvovo.TraceMe.connection;

import android.util.Log;

import cz.ixvovo.TraceMe.PositionSender;
import cz.ixvovo.TraceMe.ServiceGPSMonitor;
import cz.ixvovo.TraceMe.TraceMeApp;
import cz.ixvovo.TraceMe.View.FileLogger.LogLevel;
import cz.sherlogtrace.movistarcl.traceme.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP connection to the tracking server named by the trackingServer and trackingPort
 * resources. PositionSender writes its packets to output.
 */
public enum ConnectionManager {
    INSTANCE;

    public enum ConnectionState {
        Offline, Connecting, Online
    }

    public volatile OutputStream output;
    public volatile InputStream input;
    public volatile ConnectionState state = ConnectionState.Offline;
    private Socket socket;

    /**
     * Connects off the main thread. Does nothing unless Offline. With sendQueue the queue is
     * drained as soon as the connection stands; a failure leaves the state Offline.
     */
    public synchronized void connect(final boolean sendQueue) {
        // The check and the switch to Connecting happen under the lock, so concurrent callers
        // start at most one connect thread.
        if (state != ConnectionState.Offline) {
            return;
        }
        state = ConnectionState.Connecting;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket newSocket = new Socket();
                    // Blocks for up to 15000 ms. A timeout arrives as an IOException and ends in
                    // Offline.
                    newSocket.connect(new InetSocketAddress(TraceMeApp.getInstance().getString(R.string.trackingServer),
                            Integer.parseInt(TraceMeApp.getInstance().getString(R.string.trackingPort))), 15000);
                    // The socket, the streams and Online are set together under the lock, so a
                    // synchronized disconnect sees either none of them or all of them.
                    synchronized (ConnectionManager.this) {
                        socket = newSocket;
                        output = newSocket.getOutputStream();
                        input = newSocket.getInputStream();
                        state = ConnectionState.Online;
                    }
                } catch (IOException e) {
                    Log.e("ConnectionManager", "connect failed: " + e.getMessage());
                    ServiceGPSMonitor.logger.write(LogLevel.ERROR, "connect failed: " + e.getMessage());
                    state = ConnectionState.Offline;
                    return;
                }
                if (sendQueue) {
                    // Runs on the connect thread, after the lock has been released.
                    PositionSender.INSTANCE.processNotSent();
                }
            }
        }, "ConnectionManager").start();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                // Closing makes blocked reads and writes on input and output fail with an
                // exception. The fields below are cleared even when close fails.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
        output = null;
        input = null;
        state = ConnectionState.Offline;
    }
}
