package app.crypto;

import java.net.UnknownHostException;

/**
 * An exception for run-time errors that occur inside the protocol
 * implementation, carrying an error code.
 */

public class ProtocolException extends RuntimeException {

   /**
    * The error code
    */

   private int code = 0;

   /**
    * Adds the exception class name for UnknownHostException and returns other messages unchanged.
    */
   static public String messageOf(final Throwable e) {
      String message;
      if (e instanceof UnknownHostException) {
         message = "UnknownHostException - " + e.getMessage();
      } else {
         message = e.getMessage();
      }
      return message;
   }

   static public int codeOf(final Throwable e) {
      return codeFromCause(e);
   }

   /**
    * Any cause that is not a ProtocolException, including null, gets code 700.
    */
   private static int codeFromCause(final Throwable t) {
      if (t instanceof ProtocolException) {
         return ((ProtocolException) t).getCode();
      }
      return 700;
   }

   /**
    * A ProtocolException keeps its message. Anything else gets the "System error: " prefix.
    */
   private static String messageFromCause(final Throwable t) {
      if (t instanceof ProtocolException) {
         return ((ProtocolException) t).getMessage();
      }
      return "System error: " + messageOf(t);
   }

   /**
    * Construct a new ProtocolException with the specified cause, error code
    * and message.
    * 
    * @param cause
    *           the cause of this exception
    * @param code
    *           the error code to be set for this exception
    * @param message
    *           the string message for this exception
    */
   public ProtocolException(final Throwable cause, final int code, final String message) {
      super(message, cause);
      this.code = code;
   }

   /**
    * Construct a new ProtocolException with the specified error code and
    * message.
    * 
    * @param code
    *           the error code to be set for this exception
    * @param message
    *           the string message for this exception
    */
   public ProtocolException(final int code, final String message) {
      this(null, code, message);
   }

   /**
    * Construct a new ProtocolException with the specified error message and
    * zero code.
    * 
    * @param message
    *           the string message for this exception
    */
   public ProtocolException(final String message) {
      this(0, message);
   }

   /**
    * Construct a new ProtocolException wrapping another Exception, taking
    * the code from the cause.
    * 
    * @param cause
    *           the cause Exception for this exception
    * @param message
    *           the string message for this exception
    */
   public ProtocolException(final Throwable cause, final String message) {
      this(cause, codeFromCause(cause), message);
   }

   /**
    * Construct a new ProtocolException wrapping a cause exception, taking
    * the code and the message from the cause.
    * 
    * @param cause
    *           the exception causing this exception to be thrown.
    */
   public ProtocolException(final Throwable cause) {
      // The cause must not be null, because messageOf() calls getMessage() on it. For example, an
      // IOException "reset" gives code 700 and "System error: reset".
      this(cause, messageFromCause(cause));
   }

   /**
    * Get the error code of this exception
    * 
    * @return the error code
    */
   public int getCode() {
      return this.code;
   }

}
