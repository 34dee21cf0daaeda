package app.crypto;

/**
 * What a TLS layer (TlsHandshake) and the keep-alive timer call back into: TcpConnection. Raw
 * bytes go out through writeAsync, decrypted bytes come in through readBytes.
 */
interface ConnectionListener {

    void onStatus(int type, String message);

    /**
     * Takes up to length bytes of received data and returns how many were taken.
     */
    int readBytes(byte[] buffer, int offset, int length);

    /**
     * Writes length bytes to the socket; mode is the send mode of TcpConnection.sendInternal, and
     * tag is the value that onAck later hands to onData.
     */
    void writeAsync(byte[] buffer, int offset, int length, int mode, int tag);

    void onAck(byte[] data);

    void onFailure(ProtocolException error);

    void onTimerTick();

    void onShutdown(boolean disposing);

    void onIdleWait();
}
