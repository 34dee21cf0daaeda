/*
 * Reader thread for a TcpConnection: it opens or adopts the client socket, reads incoming bytes
 * into a circular buffer and cuts them into messages passed to owner.onMessage, or streams raw
 * chunks to owner.handler when one is set. run() repeats connect(), processLoop() and
 * waitForRetry() until state is 5; the state is 4 while idle, 1 once a socket is attached and 2
 * while connecting and reading. Messages end at a CR or LF when keepBuffered is set, at the
 * owner.customData pattern, or at the size limit. owner.lock guards the state checks and carries
 * the waits and NetUtil.signal wake-ups between the reader and other threads.
 */
package app.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;

class SocketReader extends Thread {

   /**
    * Lifecycle value: 4 idle at start, 1 socket attached, 2 connecting and reading, 5 closed;
    * run() returns once it is 5.
    */
   private int state = 4;

   private volatile Socket socket;

   private volatile InputStream input;

   /**
    * Set by hasPendingBytes when undelivered bytes remain; processLoop then resynchronises
    * scanning from readPos.
    */
   private boolean stalled = false;

   /**
    * When false, deliver drops the current message and processLoop resynchronises before scanning
    * again.
    */
   boolean ready = true;

   private boolean running = true;

   /**
    * An EOF held back because component.deferEof() asked for it; while set, fillBuffer is not
    * called.
    */
   private boolean eofSeen = false;

   /**
    * Circular receive buffer; one slot always stays empty so that writePos == readPos means
    * nothing is buffered rather than a full buffer.
    */
   private byte[] ring;

   /**
    * Same length as ring when component.reuseBuffers is set; each message is then copied into this
    * one array, its real length is given by component.reusedLength, and the next message
    * overwrites it.
    */
   private byte[] directBuf = null;

   /**
    * Set whenever bytes are added; cleared when no message can be cut, so processLoop reads before
    * scanning again.
    */
   private boolean hasData;

   /**
    * Start of the oldest undelivered byte; moves to scanPos only after a message is delivered.
    */
   private int readPos;

   /**
    * Scan cursor between readPos and writePos; after a match it marks the end of the next message.
    */
   private int scanPos;

   private int writePos;

   /**
    * CR (13) or LF (10) that ended the last line, or -1; used to skip the LF of a CR LF pair.
    */
   private int pendingByte = -1;

   boolean paused = false;

   /**
    * Cleared by setPaused and set again by the reader after its next read returns, acknowledging
    * the change.
    */
   boolean notified;

   /**
    * True while the reader is inside its read step, between the paused check and the
    * acknowledgement.
    */
   boolean waiting = false;

   /**
    * 16384-byte buffer used only by readStream, allocated on first use.
    */
   private byte[] chunkBuf = null;

   final TcpConnection owner;

   public SocketReader(final TcpConnection owner, final boolean daemon) {
      super();
      this.owner = owner;
      this.setDaemon(daemon);
   }

   /**
    * Reports false during a blocking connect, because connect() clears running for its duration,
    * and once the state is 5.
    */
   final boolean isActive() {
      return ((this.isAlive()) && (this.running) && (this.state != 5));
   }

   /**
    * Takes the owner's current socket; a missing socket or a failing getInputStream leaves input
    * null. Any held EOF is cleared.
    */
   final void openStream() {
      this.socket = this.owner.socket;
      try {
         if (this.socket != null) {
            this.input = this.socket.getInputStream();
         } else {
            this.input = null;
         }
      } catch (final Exception ex) {
         this.input = null;
      }
      this.eofSeen = false;
   }

   /**
    * When the reader is inside its read step, the calling thread keeps running
    * component.doEvents() until the reader sets notified after the read returns; the reader thread
    * itself skips the wait, as it could never acknowledge its own call.
    */
   void setPaused(final boolean paused) {
      synchronized (this.owner.lock) {
         this.paused = paused;
         if (this.waiting) {
            this.notified = false;
            while ((!this.notified) && (this != Thread.currentThread())) {
               this.owner.component.doEvents();
            }
         }
      }
   }

   // Puts the reader back into its idle state and wakes up waiting threads.

   final void markIdle() {
      // State 5 is final and is not turned back into idle.
      if (this.state != 5) {
         this.state = 4;
         NetUtil.signal(this.owner.lock);
      }
   }

   /**
    * State 1 plus the signal wakes waitForRetry, which then calls reset and moves to state 2.
    */
   void attachSocket(final Socket socket) {
      this.socket = socket;
      this.state = 1;
      NetUtil.signal(this.owner.lock);
   }

   // Allocates the buffers for a new connection and enters the connecting
   // state. Assumes the caller holds the owner's lock.

   private void reset() {
      this.state = 2;
      this.pendingByte = -1;
      // Refreshes the cached limit that searchPattern and readBlock apply on top of maxBufferSize.
      this.owner.bytesBuffered = this.owner.getBytesBuffered();
      this.stalled = false;

      // Example: maxBufferSize 2048 and receiveBufferSize 131072 give max(2048, 65536) + 1 = 65537
      // bytes; the extra byte is the slot kept free.
      this.ring = new byte[Math.max(this.owner.maxBufferSize, Math.min(65536, this.owner.receiveBufferSize)) + 1];
      this.hasData = false;
      this.ready = true;
      this.writePos = 0;
      this.scanPos = 0;
      this.readPos = 0;
      this.directBuf = ((this.owner.component.reuseBuffers) ? new byte[this.ring.length] : null);
   }

   // Makes the reader thread stop after its current cycle.

   final void markClosed() {
      this.state = 5;
   }

   /**
    * Runs only in state 2. An attached socket is reused and only configured; otherwise remoteHost
    * is resolved and a new socket is opened, optionally bound to a local address and port.
    */
   private void connect() {
      // Only connect while in the connecting state

      synchronized (this.owner.lock) {

         if (this.state != 2) {
            return;
         }

      }

      // Open a client connection to the server

      final boolean hadSocket = (this.socket != null);

      try {
         if (!hadSocket) {
            // An empty host fails with code 102; the wording depends on whether the component uses
            // a firewall.
            if (this.owner.remoteHost.length() == 0) {
               if (this.owner.component.usesFirewall()) {
                  throw new ProtocolException(102, "The FirewallHost address is invalid.");
               } else {
                  throw new ProtocolException(102, "The RemoteHost address is invalid.");
               }
            }

            // Connect up the sockets

            synchronized (this.owner.lock) {
               if (this.state != 2) {
                  return;
               }
               // Cleared so that isActive() reports false during the blocking connect. The normal
               // exit, the error exit and a close during the connect restore it.
               this.running = false;
            }

            InetAddress remoteAddr = InetAddress.getByName(this.owner.remoteHost);
            // When IPv6 is preferred and the lookup gave an IPv4 address, the name is resolved
            // again through NetUtil.resolveAddress with true.
            if ((this.owner.isPreferIpv6())
                     && (remoteAddr.getClass() == Inet4Address.class)) {
               remoteAddr = NetUtil.resolveAddress(this.owner.remoteHost,
                        true);
            }
            // A local bind is needed when a local host, a fixed local port or a random local port
            // is requested.
            if ((this.owner.localHost.length() > 0) || (this.owner.localPort != 0)
                     || this.owner.useRandomPort) {
               String localAddr = this.owner.localHost;
               InetAddress localAddress = null;
               // Without a configured local host, a loopback remote binds to localhost and any
               // other to the machine's host name.
               if ((localAddr == null) || (localAddr.length() == 0)) {
                  if (remoteAddr.isLoopbackAddress()) {
                     localAddr = "localhost";
                  } else {
                     localAddr = InetAddress.getLocalHost().getHostName();
                  }
               }
               final InetAddress[] localAddrs = InetAddress.getAllByName(localAddr);
               // The first local address of the same class as the remote one (IPv4 or IPv6) is
               // taken, so bind and connect use one address family; none found gives code 1118.
               for (int i = 0; i < localAddrs.length; i++) {
                  if (localAddrs[i].getClass() == remoteAddr.getClass()) {
                     localAddress = localAddrs[i];
                     localAddr = localAddress.getHostAddress();
                     break;
                  }
               }
               if (localAddress == null) {
                  throw new ProtocolException(1118, "The LocalHost address is invalid.");
               }
               final SecurityManager security = System.getSecurityManager();
               if (this.owner.localPort != 0) {
                  if (security != null) {
                     security.checkConnect(localAddr, this.owner.localPort);
                  }
                  // SO_REUSEADDR has to be set on an unbound socket before bind, so the socket is
                  // created empty, configured, bound and only then connected.
                  if (this.owner.isReuseAddress()) {
                     if (this.owner.isBlockingAllowed()) {
                        this.socket = new Socket(Proxy.NO_PROXY);
                     } else {
                        this.socket = new Socket();
                     }
                     this.socket.setReuseAddress(true);
                     this.socket.bind(new InetSocketAddress(localAddress, this.owner.localPort));
                     this.socket.connect(new InetSocketAddress(remoteAddr, this.owner.remotePort));
                  } else if (this.owner.isBlockingAllowed()) {
                     this.socket = new Socket(Proxy.NO_PROXY);
                     this.socket.bind(new InetSocketAddress(localAddress, this.owner.localPort));
                     this.socket.connect(new InetSocketAddress(remoteAddr, this.owner.remotePort));
                  } else {
                     this.socket = new Socket(remoteAddr, this.owner.remotePort,
                              localAddress, this.owner.localPort);
                  }

               } else if (this.owner.useRandomPort) {
                  // Try local ports from a time based start up to 1000.

                  boolean ok = false;
                  // currentTimeMillis() % 300 is 0 to 299, so the first port is 512 to 811; a time
                  // ending in 1234 gives 34 and tries ports 546 to 999.
                  int i = 512 + (int) (System.currentTimeMillis() % 300);
                  int localPort;
                  while ((i < 1000) && !ok) {
                     localPort = i++;
                     try {
                        if (security != null) {
                           security.checkConnect(localAddr, localPort);
                        }

                        if (this.owner.isBlockingAllowed()) {
                           this.socket = new Socket(Proxy.NO_PROXY);
                           this.socket.bind(new InetSocketAddress(localAddress, localPort));
                           this.socket.connect(new InetSocketAddress(remoteAddr, this.owner.remotePort));
                        } else {
                           this.socket = new Socket(remoteAddr, this.owner.remotePort,
                              localAddress, localPort);
                        }
                        ok = true;
                     } catch (final ConnectException e) {
                        // A refused connection ends the search at once with code 10061; other
                        // SocketExceptions, such as a port already in use, move on to the next
                        // port.
                        throw new ProtocolException(e, 10061, "System error: No connection could be made because the target machine actively refused it.");
                     } catch (final SocketException e) {
                        this.owner.component.notifyProgress(0);
                     }
                  }
                  // With every port tried, the connection is closed and error 5001 reported.
                  if (!ok) {
                     this.owner.close();
                     this.owner.onError(new ProtocolException(5001, "All addresses are in use at this moment."));
                     return;
                  }
               } else {
                  if (this.owner.isBlockingAllowed()) {
                     this.socket = new Socket(Proxy.NO_PROXY);
                     // Port 0 lets the system choose the local port.
                     this.socket.bind(new InetSocketAddress(localAddress, 0));
                     this.socket.connect(new InetSocketAddress(remoteAddr, this.owner.remotePort));
                  } else {
                     this.socket = new Socket(remoteAddr, this.owner.remotePort,
                              localAddress, 0);
                  }
               }
            } else {
               if (this.owner.isBlockingAllowed()) {
                  this.socket = new Socket(Proxy.NO_PROXY);
                  this.socket.connect(new InetSocketAddress(remoteAddr, this.owner.remotePort));
               } else {
                  this.socket = new Socket(remoteAddr, this.owner.remotePort);
               }
            }

            // The connection may have been closed while connect() was blocking. Then the new socket
            // is closed and running restored.
            synchronized (this.owner.lock) {
               if (this.state != 2) {
                  this.owner.component.closeSocket(false, this.socket);
                  this.socket = null;
                  this.running = true;
                  return;
               }
            }
         }

         // Attach the socket object to the TCP connection

         if (hadSocket) {
            // Only a socket attached from outside gets SO_LINGER turned off here.
            this.socket.setSoLinger(false, 0);
         }
         this.owner.configureSocket(this.socket, false);

         synchronized (this.owner.lock) {
            // The input stream and the owner's socket are set only while still in state 2.
            if (this.state == 2) {
               this.input = this.socket.getInputStream();
               this.owner.attachSocket(this.socket);
            }
            // The state is read again under the lock, after attachSocket(), so a close in
            // between is still seen.
            if (this.state == 2) {
               this.owner.onConnected();
            } else {
               // The connection was closed while we were connecting.

               if (!hadSocket) {
                  try {
                     this.owner.component.closeSocket(false, this.socket);
                  } catch (final IOException ex) {
                     // Ignore, the socket is closed anyway
                  }
               }
            }
            this.running = true;
         }

         // After a successful attach the owner holds the socket; the field is cleared either way.
         this.socket = null;
      } catch (final Exception e) {
         // Only a socket created by this method is closed on failure; an attached socket is left
         // to its owner.
         if ((!hadSocket) && (this.socket != null)) {
            try {
               this.owner.component.closeSocket(false, this.socket);
            } catch (final IOException e2) {
               // Ignore, the socket is closed anyway
            }
         }

         synchronized (this.owner.lock) {
            // An error is reported only if nobody closed the connection meanwhile; handleError also
            // marks the connection disconnected, which ends a blocking connect. The reader then
            // drops back to idle.
            if (this.state == 2) {
               this.owner.handleError(new ProtocolException(e));
               this.state = 4;
            }
            this.running = true;
         }
         this.socket = null;
      }
   }

   /**
    * The buffered byte count is writePos minus readPos modulo the ring length; with length 10,
    * readPos 8 and writePos 3 it is 3 - 8 + 10 = 5. The result is also stored in stalled.
    */
   private boolean hasPendingBytes() {
      return this.stalled = (wrapIndex(this.writePos,
               -this.readPos) != 0);
   }

   /**
    * Restarts scanning at readPos so that all undelivered bytes are examined again.
    */
   private void syncPositions() {
      this.scanPos = this.readPos;
      this.hasData = true;
      this.ready = true;
      this.stalled = false;
   }

   /**
    * Moves idx by offset and returns it only if at least extra bytes lie from it up to writePos,
    * otherwise -1; with extra 0 it never returns -1.
    */
   private int tryAdvance(int idx, int offset, int extra) {
      idx = wrapIndex(idx, offset);
      return (wrapIndex(this.writePos,
               -idx) < extra) ? (-1) : idx;
   }

   /**
    * Copies length bytes starting at readPos; the caller has checked they are buffered. Example:
    * ring length 10, readPos 8 and length 5 wrap, so 2 bytes come from slots 8 to 9 and d = 3 from
    * slots 0 to 2.
    */
   private void copyFromBuffer(final byte[] buffer, final int length) {
      if (this.writePos > this.readPos) {
         // One simple piece

         System.arraycopy(this.ring, this.readPos, buffer, 0, length);
      } else if (this.readPos + length <= this.ring.length) {
         // One simple piece

         System.arraycopy(this.ring, this.readPos, buffer, 0, length);
      } else {
         // Two pieces

         System.arraycopy(this.ring, this.readPos, buffer, 0, this.ring.length - this.readPos);
         final int d = length - (this.ring.length - this.readPos);
         System.arraycopy(this.ring, 0, buffer, this.ring.length - this.readPos, d);
      }
   }

   /**
    * Handles a single wrap, so offset must lie between minus and plus ring.length.
    */
   private int wrapIndex(int p, final int offset) {
      p = p + offset;
      if (p < 0) {
         p += this.ring.length;
      } else if (p >= this.ring.length) {
         p = p - this.ring.length;
      }
      return p;
   }

   /**
    * Returns the bytes before the next occurrence of pattern with found[0] set, or maxlen bytes
    * without the pattern once that many have been scanned, or null to wait for more data; scanPos
    * is left at the message end for deliver.
    */
   private byte[] searchPattern(final byte[] pattern, final boolean[] found) {
      byte[] buffer = null;
      int search = 0;
      final int tlen = pattern.length;
      int maxlen = this.owner.maxBufferSize;

      if (this.owner.bytesBuffered > 0) {
         maxlen = Math.min(this.owner.bytesBuffered, maxlen);
      }

      int p0;
      // tryAdvance demands tlen buffered bytes from the candidate start, so the comparison never
      // reads past writePos. The first pass (search 0) re-examines the current scanPos.
      while ((p0 = tryAdvance(this.scanPos, search, tlen)) != -1) {
         this.scanPos = p0;

         // Example: maxlen 4 and no match in the first 4 positions; when scanPos is 4 past readPos
         // those 4 bytes are returned with found still false.
         if ((maxlen > 0) && (wrapIndex(this.scanPos,
                  -this.readPos) == maxlen)) {
            if (this.directBuf != null) {
               buffer = this.directBuf;
               this.owner.component.reusedLength = maxlen;
            } else {
               buffer = new byte[maxlen];
            }
            this.copyFromBuffer(buffer, maxlen);
            break;
         }

         int p = this.scanPos;
         int t = 0;
         while ((t < tlen) && (this.ring[p] == pattern[t])) {
            p = wrapIndex(p, 1);
            t++;
         }

         if (t != tlen) {
            search = 1;
            continue;
         }

         // Example: readPos 0 and a two-byte pattern at slots 5 and 6 make p 7, so the message is
         // 7 - 2 = 5 bytes and the pattern itself is dropped.
         int length = wrapIndex(p,
                  -this.readPos);
         length -= tlen;
         if (this.directBuf != null) {
            buffer = this.directBuf;
            this.owner.component.reusedLength = length;
         } else {
            buffer = new byte[length];
         }
         this.copyFromBuffer(buffer, length);
         this.scanPos = p;
         found[0] = true;
         break;
      }

      return buffer;
   }

   /**
    * Returns the bytes before the first CR or LF, records that terminator in pendingByte and
    * leaves scanPos after it; returns null when no terminator is buffered yet, keeping scanPos at
    * the last byte checked.
    */
   private byte[] readLine() {
      byte[] buffer = null;
      int search = 0;

      int p0;
      while ((p0 = tryAdvance(this.scanPos, search, 1)) != -1) {
         this.scanPos = p0;
         final byte b = this.ring[this.scanPos];
         if ((b == 13) || (b == 10)) {

            this.scanPos = wrapIndex(this.scanPos, 1);
            // Example: "ab" followed by CR LF at readPos 0 finds the CR at 2, so scanPos becomes 3
            // and length is 3 - 1 = 2.
            final int length = wrapIndex(this.scanPos,
                     -this.readPos) - 1;
            if (this.directBuf != null) {
               buffer = this.directBuf;
               this.owner.component.reusedLength = length;
            } else {
               buffer = new byte[length];
            }
            this.copyFromBuffer(buffer, length);
            this.pendingByte = b;
            break;
         } else {
            search = 1;
         }
      }

      return buffer;
   }

   /**
    * Returns maxlen bytes when at least that many are buffered, everything buffered when no end
    * pattern is set, and otherwise null so a pattern can still complete.
    */
   private byte[] readBlock() {
      int maxlen = this.owner.getMaxBufferSize();
      if (this.owner.bytesBuffered != 0) {
         maxlen = Math.min(this.owner.bytesBuffered, maxlen);
      }

      byte[] buffer = null;

      // Deliver a full block if enough data is buffered.

      if (wrapIndex(this.writePos,
               -this.readPos) >= maxlen) {
         if (this.directBuf != null) {
            buffer = this.directBuf;
            this.owner.component.reusedLength = maxlen;
         } else {
            buffer = new byte[maxlen];
         }
         this.copyFromBuffer(buffer, maxlen);
         this.scanPos = wrapIndex(this.readPos, maxlen);
         return buffer;
      }

      // Without an end pattern, deliver everything that is buffered

      if (this.owner.customData.length == 0) {
         final int length = wrapIndex(this.writePos,
                  -this.readPos);
         if (this.directBuf != null) {
            buffer = this.directBuf;
            this.owner.component.reusedLength = length;
         } else {
            buffer = new byte[length];
         }
         this.copyFromBuffer(buffer, length);
         this.scanPos = this.writePos;
         return buffer;
      }

      return null;
   }

   /**
    * Reads from the socket into the free part of the ring, in up to two steps. Returns false on
    * EOF in either step. A read timeout counts as no data.
    */
   private boolean fillBuffer() throws IOException {
      if (this.owner.handler != null) {
         return this.readStream();
      }

      // First step: free space runs from writePos to the ring end, less the slot that must stay
      // empty when readPos is 0. Example: length 65537, writePos 65000 and readPos 0 give 536.
      if (this.writePos >= this.readPos) {
         int free = this.ring.length - this.writePos;
         if (this.readPos == 0) {
            free--;
         }

         int n = -1;
         try {
            n = this.input.read(this.ring, this.writePos, free);
            this.owner.component.traceData(1, this.ring, this.writePos, n);
         } catch (final InterruptedIOException e) {
            return true;
         }

         if (n == -1) {
            return false;
         }
         this.writePos = wrapIndex(this.writePos, n);
         this.hasData = true;
      }

      // Second step, reached directly or after the first one wrapped writePos to 0: free space
      // ends one slot before readPos. Example: readPos 100 and writePos 10 give 89.
      if (this.writePos < this.readPos) {
         int free = this.readPos - this.writePos - 1;

         int n = -1;
         try {

            // Read at most 2K at a time.

            if (free > 2048) {
               free = 2048;
            }

            n = this.input.read(this.ring, this.writePos, free);
            this.owner.component.traceData(1, this.ring, this.writePos, n);
         } catch (final InterruptedIOException e) {
            return true;
         }

         if (n == -1) {
            return false;
         }
         this.writePos = wrapIndex(this.writePos, n);
         this.hasData = true;
      }

      return true;
   }

   // Reads data from the socket and writes it to the handler. Returns
   // false on EOF.

   private boolean readStream() throws IOException {
      if (this.chunkBuf == null) {
         this.chunkBuf = new byte[16384];
      }

      int n = -1;
      try {
         n = this.input.read(this.chunkBuf, 0, this.chunkBuf.length);
         if (n == -1) {
            return false;
         }
         synchronized (this.owner.lock) {
            this.owner.handler.write(this.chunkBuf, 0, n);
         }
      } catch (final InterruptedIOException e) {
         return true;
      }
      return true;
   }

   /**
    * Each pass resynchronises if asked, then tries to cut a message, in order: skip an LF after
    * CR, a line, a pattern-ended message, a block. If nothing can be cut it reads more data. Once
    * reading ends, remaining bytes are drained, errors reported and owner.waitForState called.
    * Returns when the state leaves 2.
    */
   private void processLoop() {
      // Main loop for processing buffer output

      boolean readmore = true;
      ProtocolException err = null;
      while (true) {
         synchronized (this.owner.lock) {
            if (this.state != 2) {
               return;
            }
            if ((!this.ready) || this.stalled) {
               // Restart scanning from the read position
               this.syncPositions();
            }
         }
         if ((!this.hasData) || (this.scanPos == this.writePos)) {
            // Nothing buffered to process.
         } else if (this.pendingByte != -1) { // Swallow NL if preceding CR
            // Makes CR LF end one line instead of adding an empty one; readPos moves past the LF.
            if ((this.pendingByte == 13) && (this.ring[this.scanPos] == 10)) {
               this.scanPos = this.tryAdvance(this.scanPos, 1, 0);
               this.readPos = this.scanPos;
            }
            this.pendingByte = -1;
            continue;
         } else {
            // A partial line with no terminator falls through to the pattern and block checks
            // below.
            if (this.owner.keepBuffered) {
               final byte[] line = this.readLine();
               if (line != null) {
                  this.deliver(line, true);
                  continue;
               }
            }
            final byte[] pattern = this.owner.customData;
            if (pattern.length != 0) {
               final boolean[] found = { false };
               final byte[] block = this.searchPattern(pattern, found);
               if (block != null) {
                  this.deliver(block, found[0]);
                  continue;
               }
            }
            final byte[] buffer = this.readBlock();
            if (buffer != null) {
               this.deliver(buffer, false);
               continue;
            }
            // Nothing could be cut, so scanning is skipped until fillBuffer adds bytes.
            this.hasData = false;

            // Fall through and attempt to read data
         }

         synchronized (this.owner.lock) {
            // While paused, nothing is read; the lock is released and the flag checked again every
            // 100 ms.
            if (this.paused) {
               try {
                  this.owner.lock.wait(100);
               } catch (final InterruptedException ex) {
               }
               continue;
            }
            // Tells setPaused that a read is under way and must be acknowledged.
            this.waiting = true;
         }

         // Try fill up the remaining buffer with data

         if (readmore && !this.eofSeen) {
            try {
               // False means EOF; an exception also ends reading and is kept in err for reporting
               // once the buffer is drained.
               readmore = this.fillBuffer();

               // Hold back the EOF while the component defers it.

               if ((!readmore) && (this.owner.component.deferEof())) {
                  this.eofSeen = true;
                  readmore = true;
               }
            } catch (final Exception e) {
               readmore = false;
               err = new ProtocolException(e);
            }
         }

         synchronized (this.owner.lock) {

            // Acknowledge a pending setPaused() call.

            if (!this.notified) {
               // Lets a thread blocked in setPaused continue.
               this.notified = true;
               NetUtil.signal(this.owner.lock);
            }

            this.waiting = false;
         }

         // Handle a deferred EOF according to the connection state.

         if (this.eofSeen) {
            synchronized (this.owner.lock) {
               // While the owner is CONNECTED, the held EOF is processed once and the loop runs
               // again.
               if ((this.owner.state == TcpConnection.CONNECTED) && !this.owner.component.isEofProcessed()) {
                  this.owner.component.processEof();
                  continue;
               }
               // DISCONNECTING ends reading for good and releases the held EOF.
               if (this.owner.state == TcpConnection.DISCONNECTING) {
                  readmore = false;
                  this.eofSeen = false;
               } else if (this.owner.state == TcpConnection.DISCONNECTED) {
                  // While the owner is DISCONNECTED, the held EOF is dropped and reading resumes.
                  this.eofSeen = false;
               }
            }
         }

         // Stop once the buffered data has been consumed.

         if (!readmore) {
            synchronized (this.owner.lock) {
               // Buffered bytes are drained and delivered before the reader stops; bytes already
               // scanned without a block in them (a part that lacks its end pattern) are not
               // scanned again.
               if (!this.ready) {
                  continue;
               } else if (this.hasData && this.hasPendingBytes()) {
                  continue;
               }
            }

            // Report the read error

            if (err != null) {
               // Passed to owner.handleError only while still in state 2.
               this.reportError(err);
            }

            synchronized (this.owner.lock) {
               if (this.state == 2) {
                  try {
                     if (this.owner.state == TcpConnection.CONNECTED) {
                        // While connected, the error also goes to component.reportError unless
                        // errors are suppressed; under SSL the missing close_notify message is not
                        // reported.
                        if ((err != null) && (!this.owner.component.suppressErrors())) {
                           if ((!this.owner.component.usesSsl())
                                    || (!err.getMessage()
                                             .contains("No close_notify alert received before connection closed"))) {
                              this.owner.component.reportError(err);
                           }
                        }
                     }
                     this.owner.waitForState(false, false);
                  } catch (final ProtocolException ex) {
                     // Ignore, we are already stopped
                  }
               }
            }
         }
      }
   }

   // Waits for a new socket to be attached and stops the thread once the
   // waiting time has run out.

   private void waitForRetry() {
      long delay;
      synchronized (this.owner.lock) {
         final long currTime = System.currentTimeMillis();
         // Example: socketWaitMillis 5000 and a wake-up after 1200 ms leave delay 3800.
         for (;;) {
            // currTime is taken once, so wake-ups do not extend the total wait beyond
            // socketWaitMillis.
            delay = (currTime + this.owner.socketWaitMillis)
                     - System.currentTimeMillis();
            // attachSocket sets state 1 and signals the lock, ending the wait early.
            if (this.state == 1) {
               this.reset();
               return;
            } else if (delay <= 0) {
               break;
            }
            this.state = 4;
            try {
               this.owner.lock.wait(delay);
            } catch (final InterruptedException e) {
               // Ignore
            }
         }

         // Timeout: state 5 makes run() return.
         this.state = 5;
      }
   }

   @Override
   public void run() {
      this.setName(this.owner.component.getClass() + " reader");

      // Starting from state 4, connect() and processLoop() return at once and waitForRetry() waits
      // for a socket; after reset the next pass connects and reads.
      for (;;) {
         if (this.state == 5) {
            return;
         }
         this.connect();
         this.processLoop();
         this.waitForRetry();
      }
   }

   /**
    * Puts caller-supplied bytes into the ring as if read from the socket, with the same two steps
    * and free slot as fillBuffer, and returns how many were taken. Example: length 10, readPos 3,
    * writePos 7 and 6 bytes: 3 go to slots 7 to 9, writePos wraps to 0, 2 go to slots 0 to 1,
    * result 5.
    */
   public int writeInput(final byte[] buffer, int p, int length) {
      final int left = length;

      if (this.writePos >= this.readPos) {
         int n = this.ring.length - this.writePos;
         if (this.readPos == 0) {
            --n;
         }
         // No room when readPos is 0 and writePos is on the last slot.
         if (n == 0) {
            return 0;
         }
         n = Math.min(n, length);

         // Copy data up to the end of the buffer, keeping one slot free
         // when the read position is at the start

         System.arraycopy(buffer, p, this.ring, this.writePos, n);
         this.owner.component.traceData(1, this.ring, this.writePos, n);
         this.writePos = wrapIndex(this.writePos, n);
         length -= n;
         p += n;
         this.hasData = true;
      }

      if (this.writePos < this.readPos) {
         // Copy data up to the read position

         int n = this.readPos - this.writePos - 1; // Keep one slot free
         n = Math.min(n, length);

         System.arraycopy(buffer, p, this.ring, this.writePos, n);
         this.owner.component.traceData(1, this.ring, this.writePos, n);
         this.writePos = wrapIndex(this.writePos, n);
         length -= n;
         p += n;
         this.hasData = true;
      }

      return (left - length);
   }

   // Hands a buffer to the owner, waiting while reading is disabled.

   private void deliver(final byte[] buffer, final boolean readLine) {
      synchronized (this.owner.lock) {
         for (;;) {
            // After a close or a resync request the message is dropped, but its bytes stay
            // buffered and scanning restarts at readPos.
            if ((this.state != 2) || !this.ready) {
               this.scanPos = this.readPos;
               this.pendingByte = -1;
               return;
            }

            // Output the next packet to the application

            if (this.owner.readEnabled) {
               // For the shared directBuf the real message length comes from reusedLength, since
               // the array is longer.
               this.owner.component.notifyProgress((buffer == this.directBuf) ? this.owner.component.reusedLength : buffer.length);
               this.owner.onMessage(buffer, readLine);
               // The bytes count as consumed only after onMessage returns.
               this.readPos = this.scanPos;
               NetUtil.signal(this.owner.lock);
               return;
            }

            // Wait until delivery is enabled again.

            try {
               // Waits without timeout until the lock is signalled, then checks readEnabled again.
               this.owner.lock.wait();
            } catch (final InterruptedException e) {
            }
         }
      }
   }

   /**
    * Handled only while still in state 2, so errors after a close are dropped.
    */
   private void reportError(final ProtocolException err) {
      synchronized (this.owner.lock) {
         if (this.state == 2) {
            this.owner.handleError(err);
         }
      }
   }

}
