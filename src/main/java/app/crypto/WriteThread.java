package app.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Write side of one TcpConnection. write() sends on the caller's thread, one send-buffer sized
 * chunk at a time, so getBytesSent() tells how far a failed write got. The thread itself is the
 * write timer: a write that runs longer than the connection's timeoutMillis (0 means no limit)
 * gets its socket closed, which makes the write fail. Halted, it may be given a new socket.
 */
class WriteThread extends Thread {
    private final TcpConnection owner;
    private Socket socket = null;
    private OutputStream output = null;
    private int chunkSize = 65536;
    private volatile int bytesSent = 0;
    /**
     * When the running write started, or 0 when no write runs.
     */
    private volatile long writeStart = 0;
    private volatile boolean closed = false;

    WriteThread(TcpConnection owner, boolean daemon) {
        super();
        this.owner = owner;
        this.setDaemon(daemon);
    }

    synchronized void setSocket(Socket socket) {
        try {
            this.output = socket.getOutputStream();
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
        this.socket = socket;
        refreshBuffer();
    }

    /**
     * Takes the chunk size from the socket's send buffer size.
     */
    synchronized void refreshBuffer() {
        try {
            chunkSize = Math.max(1, socket.getSendBufferSize());
        } catch (SocketException e) {
        }
    }

    void write(byte[] buffer, int index, int length) {
        OutputStream out;
        int chunk;
        synchronized (this) {
            out = output;
            chunk = chunkSize;
        }
        bytesSent = 0;
        if (out == null) {
            throw new ProtocolException(1117, "Action impossible while not connected.");
        }
        writeStart = System.currentTimeMillis();
        try {
            while (bytesSent < length) {
                int n = Math.min(chunk, length - bytesSent);
                out.write(buffer, index + bytesSent, n);
                bytesSent += n;
            }
        } catch (IOException e) {
            throw new ProtocolException(e);
        } finally {
            writeStart = 0;
        }
    }

    int getBytesSent() {
        return bytesSent;
    }

    /**
     * Closes the socket this writer holds, ending its connection and any write in progress.
     */
    void halt() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            output = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Cancels the timer of a running write.
     */
    void resetTimer() {
        writeStart = 0;
    }

    /**
     * Starts the timer of a running write again from now.
     */
    void restartTimer() {
        if (writeStart != 0) {
            writeStart = System.currentTimeMillis();
        }
    }

    boolean isActive() {
        return isAlive() && !closed;
    }

    synchronized void markClosed() {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized void run() {
        setName(owner.component.getClass() + " writer");
        long idleSince = System.currentTimeMillis();
        while (!closed) {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
            // Like the reader, a writer left without a socket for socketWaitMillis ms ends.
            if (socket != null) {
                idleSince = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - idleSince > owner.socketWaitMillis) {
                closed = true;
            }
            long limit = owner.getTimeoutMillis();
            long start = writeStart;
            if (limit > 0 && start != 0 && System.currentTimeMillis() - start > limit) {
                halt();
            }
        }
    }
}
