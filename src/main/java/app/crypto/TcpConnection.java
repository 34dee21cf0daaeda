/*
 * Runs one TCP socket connection. Connection state and write phase are kept under a shared lock, a
 * SocketReader handles input, and a WriteThread handles output. Writes go through a TlsHandshake
 * handler when one is set and otherwise straight to the write thread. Blocking connects, closes
 * and writes pump owner.doEvents until state or phase changes. Callbacks such as onConnected,
 * onDisconnected, onWaiting and onShutdown update those fields and signal the lock. Options set
 * before connecting are applied by configureSocket; linger, keep-alive and buffer-size changes
 * made while CONNECTED are pushed to the live socket. The event hooks do nothing in this class.
 */
package app.crypto;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * state runs DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING. phase tracks the write in
 * progress: IDLE, SENDING, MULTI (try to send), BLOCKED (wait to resume) or SYNCHRONOUS (abort the
 * loop). Most setters hold the lock monitor.
 */
class TcpConnection extends ConnectionBase implements ConnectionListener
{
    // Constants
    static final int DISCONNECTED = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int DISCONNECTING = 3;

    // Constants
    private static final int ACTIVE_IDLE = 0;
    /**
     * Each pass of writeLoop sends when phase is MULTI and stops when it is SYNCHRONOUS. BLOCKED
     * is set after a would-block error and stays until onWaiting or onDisconnected sets it back to
     * MULTI.
     */
    private static final int ACTIVE_SENDING = 1;
    private static final int ACTIVE_BLOCKED = 2;
    private static final int ACTIVE_MULTI = 3;
    private static final int ACTIVE_SYNCHRONOUS = 4;

    // Fields
    int state = DISCONNECTED;
    private int phase = ACTIVE_IDLE;
    /**
     * 0 when the last waitForState call was synchronous, 1 otherwise. It decides whether errors
     * are stored on the owner or passed to onError.
     */
    private int connectMode = 0;
    Socket socket = null;
    SocketReader readThread = null;
    private WriteThread writeThread = null;
    String remoteHost = "";
    int remotePort = 0;
    String localHost = "";
    int localPort = 0;
    /**
     * 1 MiB receive and 256 KiB send sizes, applied by configureSocket on the non-TLS path.
     */
    int receiveBufferSize = 1048576;
    int sendBufferSize = 262144;
    boolean keepBuffered = false;
    byte[] customData = emptyBytes;
    int maxBufferSize = 2048;
    int bytesBuffered = 0;
    boolean readEnabled = true;
    boolean lingerEnabled = true;
    /**
     * A value of 0 makes linger-enabled mode turn SO_LINGER off instead of using a timeout.
     */
    private int lingerTime = 0;
    private boolean tcpNoDelay = false;
    private boolean keepAlive = false;
    private int readCount = 0;
    private int writeCount = 0;
    /**
     * Set by writeRange when it refuses a write. A writeLoop still running then leaves tag
     * unchanged.
     */
    private boolean blocked = false;
    /**
     * After writeLoop this holds the bytes it sent, which flushPending uses to trim pendingBuffer.
     * writeAsync overwrites it with the caller's value, and onAck passes it to onData.
     */
    private int tag = 0;
    int socketWaitMillis = 1;
    SocketManager owner = null;
    long startTime = 0;
    long timeoutMillis = 0;
    long bytesWritten = 0;
    long bytesRead = 0;
    boolean marked = false;
    TlsHandshake handler = null;
    private KeepAliveTimer keepAliveTimer = null;
    /**
     * Holds bytes that writeAsync queued during a handler callback. It is created on first use.
     */
    private ByteBuffer pendingBuffer = null;
    /**
     * True only while writeFlushing is inside handler.send, so nested writeAsync calls queue their
     * bytes instead of writing.
     */
    private boolean inCallback = false;
    private boolean reuseAddress = false;
    private boolean preferIpv6 = false;
    Hashtable connectionInfo = null;

    // Constructor
    TcpConnection(SocketManager manager, Socket socket, Object lock) {
        // The lock passed up is the monitor that every synchronized block, wait and signal in this
        // class uses.
        super(lock);
        owner = manager;
        component = manager;
        this.socket = socket;
    }

    // Methods
    public void setSocket(Socket sock) {
        // Existing threads are told about the new socket before the null/closed check. A null or
        // closed socket then runs close, which sets socket back to null.
        synchronized (lock) {
            this.socket = sock;

            // Reset timers
            if (readThread != null) {
                readThread.openStream();
            }
            if (writeThread != null) {
                writeThread.resetTimer();
            }

            // Close if the socket is closed or unavailable.
            if ((sock == null) || sock.isClosed()) {
                close();
            }
        }
    }

    public Object getSocketObject() {
        return getSocket();
    }

    public Socket getSocket() {
        return socket;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(long value) {
        timeoutMillis = value;
    }

    public void setHandler(TlsHandshake value) {
        // Assigned outside the lock. The thread resets below happen under it.
        handler = value;

        // Cancel wait timers
        synchronized (lock) {
            if (readThread != null) {
                readThread.openStream();
            }
            if (writeThread != null) {
                writeThread.resetTimer();
            }
            // Close if the socket is closed or unavailable.
            if ((socket == null) || socket.isClosed()) {
                close();
            }
        }

        // A non-null handler creates the keep-alive timer only once and pauses reading. Reading
        // can't resume until the timer finishes, because setReadPaused(false) is ignored until
        // then. The handshake then starts.
        if (value != null) {
            // Start the keep-alive timer.
            if (this.keepAliveTimer == null) {
                // Threads are daemons only when the owner exists and its daemonThreads is set.
                this.keepAliveTimer = new KeepAliveTimer(this
                        , (owner != null && owner.daemonThreads)
                        , this.socket
                        , this
                        );
                this.setReadPaused(true);

                // Start the timer.
                this.keepAliveTimer.start();
            }

            // Start the handshake.
            handler.beginHandshake(this);
        }
    }

    final boolean isBlockingAllowed() {
        return owner.isBlocking();
    }

    void setReadPaused(boolean value) {
        // Unpausing is ignored while an unfinished keep-alive timer exists. stopTimer clears the
        // timer first so its own unpause goes through.
        if (value == false && keepAliveTimer != null && !keepAliveTimer.isFinished()) {
            return;
        }

        readThread.setPaused(value);
    }

    /**
     * lock.wait requires the caller to hold the lock monitor, or it throws
     * IllegalMonitorStateException. Interrupts are swallowed and the wait continues.
     */
    void waitForState(boolean connect, boolean synchronous) {
        // Wait for asynchronous activities
        if (phase == ACTIVE_MULTI || phase == ACTIVE_BLOCKED) {
            // A running writeLoop breaks on its next pass. When synchronous, the caller blocks on
            // the lock and rechecks phase on each wakeup until it leaves SYNCHRONOUS. When not
            // synchronous, phase just stays SYNCHRONOUS.
            phase = ACTIVE_SYNCHRONOUS;

            while (phase == ACTIVE_SYNCHRONOUS && synchronous) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        // Set the connection mode.
        this.connectMode = synchronous ? 0 : 1;
        // The value that startReadThread or close is about to set, used as the exit test of the
        // pump loop.
        int oldState = connect ? CONNECTING : DISCONNECTING;

        if (connect) {
            // Connect mode
            startReadThread();
        }
        else {
            // Disconnect mode
            if (state == DISCONNECTED) {
                // Already disconnected: returns before close and before the pump loop, so the call
                // never waits.
                return;
            }

            close();
        }

        // Pumps events while state stays at the CONNECTING or DISCONNECTING that startReadThread
        // or close set, so a blocking call returns once the connect or close has ended.
        if (connectMode == 0) {
            while (oldState == state) {
                try {
                    owner.doEvents();
                } catch (ProtocolException ex) {
                    // An event failure closes the connection before the exception propagates to
                    // the caller.
                    close();
                    throw ex;
                }
            }
        }
    }

    /**
     * Resets phase to IDLE and replaces a reader that is no longer active. It halts any current
     * write before giving the socket to the reader.
     */
    private void startReadThread() {
        state = CONNECTING;
        phase = ACTIVE_IDLE;

        if ((readThread != null) && (!readThread.isActive())) {
            readThread.markClosed();
            readThread = null;
        }

        if (readThread == null) {
            readThread = new SocketReader(this
                    , (owner != null && owner.daemonThreads)
                    );
            readThread.start();
        }

        if (writeThread != null) {
            // Restart the timer.
            writeThread.restartTimer();
            // Cancel the previous connection.
            writeThread.halt();
        }

        readThread.attachSocket(socket);
    }

    /**
     * The state changes before the lock is taken. The threads are idled or halted under the lock,
     * and the socket reference is dropped after it.
     */
    final void close() {
        state = DISCONNECTING;
        synchronized (lock) {
            // Halt reads.
            if (readThread != null) {
                readThread.markIdle();
            }
            // Halt writes.
            if (writeThread != null) {
                writeThread.halt();
            }
        }
        this.socket = null;
    }

    void setReadEnabled(boolean value) {
        synchronized (lock) {
            readEnabled = value;

            // Setting to TRUE may indicate there is now data to be received.
            if (state == CONNECTED && value) {
                // Only enabling while CONNECTED signals the lock; disabling needs no wakeup.
                NetUtil.signal(lock);
            }
        }

    }

    void writeBytes(byte[] buffer) {
        // Null is silently ignored, with no exception and no write.
        if (buffer == null) {
            return;
        }

        writeRange(buffer, 0, buffer.length);
    }

    void writeRange(byte[] buffer, int index, int length) {
        synchronized (lock) {
            // Refuse while another write is still in progress.
            if (phase == ACTIVE_BLOCKED || phase == ACTIVE_MULTI
                    || phase == ACTIVE_SYNCHRONOUS) {
                // blocked is set and onDrain fires before the would-block error (code 135) is
                // thrown to the caller.
                blocked = true;

                onDrain();

                throw new ProtocolException(
                        135
                        , "Operation would block."
                        );
            }

            // Checked async mode
            if (buffer == null) {
                return;
            }

            // Mode 1 makes sendInternal skip onData.
            int mode = 1; // Blocking Mode

            // Halfduplex mode.
            if (owner.duplexMode == 0) {
                // Half-duplex path: queued bytes are flushed first, and phase is left at SENDING
                // afterwards, even when the write throws.
                try {
                    writeFlushing(buffer, index, length, mode);
                } finally {
                    phase = ACTIVE_SENDING;
                }
            }
            // Fullduplex mode
            else {
                // Full-duplex path: sends through the handler if set, otherwise through the
                // blocking writeLoop.
                writeInternal(buffer, index, length, mode);
            }
        }
    }

    void writeInternal(byte[] buffer, int index, int length, int mode) {
        // Use callback
        if (handler != null) {
            handler.send(buffer, index, length, mode);
        }
        // Use blocking mode
        else {
            writeLoop(buffer, index, length, mode);
        }
    }

    /**
     * Sends until all bytes are written or waitForState asks it to stop, pumping events between
     * passes. Example: 1000 bytes where the first send reports 600 sent before error 135 gives
     * index 600, length 400, sentBytes 600 and phase BLOCKED. Once onWaiting sets MULTI again, the
     * remaining 400 are sent and sentBytes reaches 1000.
     */
    void writeLoop(byte[] buffer, int index, int length, int mode) {
        // Reset the global return value.
        tag = 0;
        blocked = false;
        // MULTI makes the first pass send immediately.
        phase = ACTIVE_MULTI;
        int sentBytes = 0;

        try {
            while (true) {
                try {
                    if (phase == ACTIVE_MULTI) {
                        sendInternal(buffer, index, length, mode);

                        sentBytes += writeThread.getBytesSent();
                        break;
                    }

                    // waitForState changed the phase, so the loop ends without sending the rest.
                    if (phase == ACTIVE_SYNCHRONOUS) {
                        break;
                    }

                } catch (ProtocolException ex) {
                    // Code 135 means the write would block. Any other code propagates, and the
                    // finally block still resets the phase.
                    if (ex.getCode() == 135) {
                        // Accumulate the number of bytes sent.
                        int sent = writeThread.getBytesSent();
                        index += sent;
                        length -= sent;
                        sentBytes += sent;
                        phase = ACTIVE_BLOCKED;
                    }
                    else {
                        throw ex;
                    }
                }
                // Events pumped here are what move phase from BLOCKED back to MULTI, or to
                // SYNCHRONOUS.
                owner.doEvents();
            }
        } finally {
            // Phase returns to IDLE on every exit. The byte count goes to tag unless a refused
            // writeRange set blocked meanwhile.
            phase = ACTIVE_IDLE;

            if (!blocked) {
                tag = sentBytes;
            }
        }
    }

    /**
     * Does nothing when no bytes are queued. The queue is trimmed in finally blocks, so bytes
     * already sent are removed even when sending throws.
     */
    void flushPending(boolean synchronous) {
        if (pendingBuffer != null && pendingBuffer.length() > 0) {
            if (synchronous) {
                try {
                    // Runs writeLoop to completion and then removes the count it stored in tag.
                    // This also overwrites any tag value set before.
                    writeLoop(pendingBuffer.getBuffer(), 0, pendingBuffer.length(), 1);
                } finally {
                    pendingBuffer.remove(0, tag);
                    tag = 0;
                }
            }
            else {
                try {
                    // Makes one send attempt. Example: 500 queued bytes with 300 sent before an
                    // error leaves 200 queued for the next flush.
                    sendInternal(pendingBuffer.getBuffer(), 0, pendingBuffer.length(), 1);
                } finally {
                    pendingBuffer.remove(0, writeThread.getBytesSent());
                    tag = 0;
                }
            }
        }
    }

    /**
     * Queued bytes are flushed first, so earlier data reaches the socket before this buffer.
     */
    void writeFlushing(byte[] buffer, int index, int length, int mode) {
        // Flush data if there is any at the write buffer.
        flushPending(false);

        // Use callback
        if (handler != null) {
            try {
                // Marks the callback so that writeAsync calls made by the handler are queued
                // rather than sent recursively.
                inCallback = true;

                handler.send(buffer, index, length, mode);
            } finally {
                inCallback = false;
            }
        }
        // Use blocking mode, with write buffer released already.
        else {
            sendInternal(buffer, index, length, mode);
        }
    }

    void sendInternal(byte[] buffer, int index, int length, int mode) {
        // Writing is allowed only while CONNECTED; any other state throws code 1117.
        if (state == CONNECTED) {
            owner.prepareSend(0, buffer, index, length);

            try {
                writeThread.write(buffer, index, length);
            } finally {
                // The sent count is reported to the owner even when the write throws. Mode 2 fires
                // onData with a copy of the sent bytes, other modes except 1 fire it with an empty
                // array, and mode 1 fires nothing.
                int sentBytes = writeThread.getBytesSent();
                owner.setBytesSent(sentBytes);

                // Fire onData if not mode 1.
                if (mode != 1) {
                    byte[] output = emptyBytes;

                    if (mode == 2) {
                        output = new byte[sentBytes];
                        System.arraycopy(buffer, index, output, 0, sentBytes);
                    }

                    onData(sentBytes, output);
                }

                // Wakes threads waiting on the lock after every attempt.
                NetUtil.signal(lock);
            }
        }
        else {
            throw new ProtocolException(
                    1117
                    , "Action impossible while not connected."
                    );
        }
    }

    void setKeepBuffered(boolean value) {
        synchronized (lock) {
            keepBuffered = value;
        }
    }

    boolean isKeepBuffered() {
        return keepBuffered;
    }

    void setCustomData(byte[] value) {
        synchronized (lock) {
            // The reader gets the new data by being marked not ready and woken, but only while
            // connected.
            customData = ByteUtil.copyOf(value);

            // Wake the reader if connected
            if (state == CONNECTED) {
                readThread.ready = false;

                NetUtil.signal(lock);
            }
        }
    }

    byte[] getCustomData() {
        return customData;
    }

    int getBytesBuffered() {
        return bytesBuffered;
    }

    void setMaxBufferSize(int value) {
        synchronized (lock) {
            // Zero or negative sizes are ignored and leave the old value in place.
            if (value <= 0) {
                return;
            }

            maxBufferSize = value;

            // A larger buffer may indicate there is now data to be received.
            if (state == CONNECTED) {
                NetUtil.signal(lock);
            }
        }
    }

    int getMaxBufferSize() {
        return maxBufferSize;
    }

    void setLingerEnabled(boolean value) {
        synchronized (lock) {
            lingerEnabled = value;
            if (this.state == CONNECTED) {
                try {
                    // Enabled with lingerTime 0 turns SO_LINGER off. Enabled with a positive
                    // lingerTime lingers that many seconds. Disabled sets linger on with a zero
                    // timeout, so closing discards unsent data and resets the connection.
                    if (value) {
                        if (lingerTime == 0) {
                            this.socket.setSoLinger(false, 0);
                        }
                        else {
                            this.socket.setSoLinger(true, lingerTime);
                        }
                    }
                    else {
                        this.socket.setSoLinger(true, 0);
                    }
                } catch (IOException e) {
                    // The field already holds the new value when the socket call fails; the
                    // IOException is rethrown as code 700.
                    throw new ProtocolException(
                            700
                            , "System error: " + e.getMessage()
                            );
                }
            }
        }
    }

    boolean isLingerEnabled() {
        return lingerEnabled;
    }

    void setTcpNoDelay(boolean value) {
        synchronized (lock) {
            // The value is stored before the check. A call while CONNECTED therefore throws 212
            // but still keeps the value for the next configureSocket.
            this.tcpNoDelay = value;
            if (this.state == CONNECTED) {
                throw new ProtocolException(
                        212
                        , "Cannot change TcpNoDelay when connected."
                        );
            }
        }
    }

    boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    void setKeepAlive(boolean value) {
        synchronized (lock) {
            this.keepAlive = value;
            if (this.state == TcpConnection.CONNECTED) {
                try {
                    // Applied to the live socket only while CONNECTED. Otherwise it waits for
                    // configureSocket.
                    this.socket.setKeepAlive(value);
                } catch (SocketException e) {
                    throw new ProtocolException(e);
                }
            }
        }
    }

    boolean isKeepAlive() {
        return keepAlive;
    }

    void setReadCount(int value) {
        synchronized (lock) {
            readCount = value;
        }
    }

    int getReadCount() {
        return readCount;
    }

    void setWriteCount(int value) {
        synchronized (lock) {
            writeCount = value;
        }
    }

    int getWriteCount() {
        return writeCount;
    }

    void setReceiveBufferSize(int value) {
        synchronized (lock) {
            receiveBufferSize = value;
            if (this.state == CONNECTED) {
                // Attempt to set on the socket while the socket is in use.
                try {
                    // Also pushed to the live socket while CONNECTED. A SocketException is
                    // rethrown after the field has changed.
                    owner.socketOptions.setReceiveBufferSize(this.socket, value);
                } catch (SocketException e) {
                    throw new ProtocolException(e);
                }
            }
        }
    }

    int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    void setSendBufferSize(int value) {
        synchronized (lock) {
            sendBufferSize = value;
            if (this.state == CONNECTED) {
                // Attempt to set on the socket while the socket is in use.
                try {
                    owner.socketOptions.setSendBufferSize(this.socket, value);

                    // The write thread is told after the socket's send buffer changes.
                    this.writeThread.refreshBuffer();
                } catch (SocketException e) {
                    throw new ProtocolException(e);
                }
            }
        }
    }

    int getSendBufferSize() {
        return sendBufferSize;
    }

    void setLocalHost(String value) {
        synchronized (lock) {
            // Endpoint setters accept changes only while DISCONNECTED or DISCONNECTING, and they
            // store null as an empty string.
            if ((state != DISCONNECTED)
                    && (state != DISCONNECTING)) {
                throw new ProtocolException(
                        107
                        , "Cannot change the LocalHost at this time. "
                                + "A connection is in progress."
                        );
            }

            localHost = (value != null) ? value : "";
        }
    }

    String getLocalHost() {
        synchronized (lock) {
            // While connected, reports the socket's actual local address instead of the configured
            // one.
            if (state == CONNECTED) {
                return socket.getLocalAddress().getHostAddress();
            }
            return localHost;
        }
    }

    void setLocalPort(int value) {
        synchronized (lock) {
            if ((state != DISCONNECTED)
                    && (state != DISCONNECTING)) {
                throw new ProtocolException(
                        106
                        , "Cannot change the LocalPort at this time. "
                                + "A connection is in progress."
                        );
            }

            localPort = value;
        }
    }

    int getLocalPort() {
        synchronized (lock) {
            if (state == CONNECTED) {
                return socket.getLocalPort();
            }
            return localPort;
        }
    }

    void setRemoteHost(String value) {
        synchronized (lock) {
            if ((state != DISCONNECTED)
                    && (state != DISCONNECTING)) {
                throw new ProtocolException(
                        101
                        , "Cannot change the RemoteHost at this time. "
                                + "A connection is in progress."
                        );
            }

            remoteHost = (value != null) ? value : "";
        }
    }

    void setRemotePort(int value) {
        synchronized (lock) {
            if ((state != DISCONNECTED)
                    && (state != DISCONNECTING)) {
                throw new ProtocolException(
                        100
                        , "Cannot change the RemotePort at this time. "
                                + "A connection is in progress."
                        );
            }

            remotePort = value;
        }
    }

    boolean isPreferIpv6() {
        return preferIpv6;
    }

    boolean isReuseAddress() {
        return reuseAddress;
    }

    /**
     * State goes straight to DISCONNECTED. In blocking mode the error is stored on the owner and
     * the lock is signaled, so a waitForState pump loop sees state leave CONNECTING and returns.
     * In async mode onError fires instead.
     */
    void handleError(ProtocolException ex) {
        // Mark the connection as closed.
        this.state = DISCONNECTED;

        // Blocking mode: record the error and wake waiters.
        if (this.connectMode == 0) {
            this.owner.setError(ex);
            NetUtil.signal(this.lock);
        }
        // Connection is async. Fire onError.
        else {
            this.onError(ex);
        }
    }

    void configureSocket(Socket socket, boolean useTls) {
        // The TLS path uses fixed values: 65535-byte buffers, linger, no-delay and keep-alive off,
        // and an infinite read timeout. The other path uses this object's fields and a 100 ms read
        // timeout. Each option failure is ignored so the remaining options are still tried.
        if (useTls) {
            try {
                owner.socketOptions.setSendBufferSize(socket, 65535);
            } catch (SocketException e) {
            }

            try {
                owner.socketOptions.setReceiveBufferSize(socket, 65535);
            } catch (SocketException e) {
            }

            try {
                socket.setSoLinger(false, 0);
            } catch (SocketException e) {
            }

            try {
                socket.setTcpNoDelay(false);
            } catch (SocketException e) {
            }

            try {
                socket.setKeepAlive(false);
            } catch (SocketException e) {
            }
            // Set timeout to zero.
            try {
                socket.setSoTimeout(0);
            } catch (SocketException e) {
            }
        }
        else {
            // Use relative settings
            try {
                owner.socketOptions.setSendBufferSize(socket, this.sendBufferSize);
            } catch (SocketException e) {
            }

            try {
                owner.socketOptions.setReceiveBufferSize(socket, this.receiveBufferSize);
            } catch (SocketException e) {
            }

            if (this.isLingerEnabled()) {
                if (this.lingerTime == 0) {
                    try {
                        socket.setSoLinger(false, 0);
                    } catch (SocketException e) {
                    }
                }
                else {
                    try {
                        socket.setSoLinger(true, this.lingerTime);
                    } catch (SocketException e) {
                    }
                }
            }
            else {
                try {
                    socket.setSoLinger(true, 0);
                } catch (SocketException e) {
                }
            }

            // No-delay and keep-alive are set only when enabled; otherwise the socket keeps its
            // defaults.
            if (this.isTcpNoDelay()) {
                try {
                    socket.setTcpNoDelay(this.tcpNoDelay);
                } catch (SocketException e) {
                }
            }

            // Enable the keepalive mechanism
            if (this.isKeepAlive()) {
                try {
                    socket.setKeepAlive(true);
                } catch (SocketException e) {
                }
            }

            // Short read timeout.
            try {
                socket.setSoTimeout(100);
            } catch (SocketException e) {
            }
        }
    }

    /**
     * Replaces a write thread that is no longer active, starts a new one if needed, and gives it
     * the socket.
     */
    void attachSocket(Socket socket) {
        this.socket = socket;

        // Attempt to reuse the write thread.
        if (writeThread != null && !writeThread.isActive()) {
            writeThread.markClosed();
            writeThread = null;
        }

        if (this.writeThread == null) {
            // Start the write thread.
            this.writeThread = new WriteThread(this
                    , (owner != null && owner.daemonThreads)
                    );
            this.writeThread.start();
        }

        this.writeThread.setSocket(socket);
    }

    /**
     * Marks CONNECTED and resets the owner's sent counter. onError(null) reports success without
     * an error, then onWaiting either resumes a blocked write or fires onOpen.
     */
    final void onConnected() {
        state = CONNECTED;
        NetUtil.signal(lock);

        // Reset the write count
        owner.setBytesSent(0);

        // Fire onError without an error.
        onError(null);

        // Fire OnWaiting.
        onWaiting();
    }

    void onDisconnected(ProtocolException error) {
        // Resume a blocked write.
        if (phase == ACTIVE_BLOCKED) {
            // A blocked writeLoop resumes. Its next sendInternal sees the state is no longer
            // CONNECTED and throws 1117 instead of waiting forever.
            phase = ACTIVE_MULTI;
        }

        // Save the error.
        if (connectMode == 0) {
            owner.setError(error);
        }

        // Read before state is overwritten. onWriteError fires only if a close was already in
        // progress, using the owner's stored error in blocking mode.
        boolean closing = (state == DISCONNECTING);

        // Update state, broadcast to all readers.
        state = DISCONNECTED;

        // If the connection was being closed,
        if (closing) {
            onWriteError((connectMode == 0) ? owner.lastError : error);
        }

        // Broadcast to blocked comm routines.
        NetUtil.signal(lock);
    }

    final void onWaiting() {
        // onOpen fires only when no blocked write is waiting to resume.
        if (phase == ACTIVE_BLOCKED) {
            // Resume a blocked write.
            phase = ACTIVE_MULTI;
        }
        else {
            onOpen();
        }

        // Broadcast to blocked connect/disconnect routines.
        NetUtil.signal(lock);
    }

    /**
     * The event hooks below are empty in this class.
     */
    public void onData(int count, byte[] data) {
    }

    public void onError(ProtocolException error) {
    }

    public void onWriteError(ProtocolException error) {
    }

    public void onMessage(byte[] data, boolean line) {
    }

    @Override
    public void onStatus(int type, String message) {
    }

    public void onOpen() {
    }

    public void onDrain() {
    }

    @Override
    public int readBytes(byte[] buffer, int offset, int length) {
        // Reads are served by the reader thread's writeInput.
        return readThread.writeInput(buffer, offset, length);
    }

    /**
     * Arguments are buffer, offset, length, send mode and tag value. Inside a handler callback the
     * data is queued and flushed without blocking; otherwise pending bytes are flushed
     * synchronously first. The tag field ends as the given tag on both paths.
     */
    @Override
    public void writeAsync(byte[] buffer, int offset, int length, int mode, int tag) {
        // Enqueue to write buffer.
        if (inCallback) {
            // Created lazily on the first write made from inside a callback.
            if (pendingBuffer == null) {
                pendingBuffer = new ByteBuffer();
            }
            pendingBuffer.append(buffer, offset, length);
            this.tag = tag;

            // Makes one send attempt without waiting. Anything unsent stays queued for the next
            // flush.
            flushPending(false);
        }
        // Write now
        else {
            // Write pending.
            flushPending(true);

            // Use synchronous mode
            writeLoop(buffer, offset, length, mode);

            this.tag = tag;
        }

        this.tag = tag;
    }

    @Override
    public void onAck(byte[] data) {
        // The count reported is whatever tag holds: the caller's value after writeAsync, or the
        // bytes sent after a writeLoop.
        onData(tag, data);
    }

    @Override
    public void onFailure(ProtocolException error) {
    }

    @Override
    public void onTimerTick() {
        if (keepAliveTimer != null) {
            // Each tick restarts the keep-alive timer.
            keepAliveTimer.reset();
        }
    }

    @Override
    public void onShutdown(boolean disposing) {
        // With disposing, state moves to DISCONNECTING. The handler is detached, and its
        // connection info is kept first.
        synchronized (lock) {
            // Update the local state.
            if (disposing) {
                this.state = DISCONNECTING;
            }

            // Detach the handler, keeping its connection info.
            if (handler != null) {
                connectionInfo = handler.getConnectionInfo();
                handler = null;
            }

            // Write all unsent buffers.
            flushPending(true);
            pendingBuffer = null;

            NetUtil.signal(lock);
            // Wakes threads in lock.wait(), such as waitForState.
            lock.notifyAll();
        }
    }

    @Override
    public void onIdleWait() {
        owner.doEvents();
    }

    public TlsHandshake getHandler() {
        return handler;
    }

    /**
     * Stop timer and finish the keep alive process.
     */
    public void stopTimer() {
        // The timer is cleared before setReadPaused(false), so the unpause is not refused. If the
        // timer had finished, the owner ends the connection and is notified of the close under the
        // lock. Reading resumes either way.
        if (keepAliveTimer != null) {
            boolean result = keepAliveTimer.isFinished();
            keepAliveTimer = null;

            if (result) {
                // Connection end.
                synchronized (lock) {
                    owner.endConnection();
                    owner.notifyClosed(null, socket, null);
                }
            }
            setReadPaused(false);
        }
    }
}
