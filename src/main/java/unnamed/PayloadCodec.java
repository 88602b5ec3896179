/*
 * Abstract codec that channels use in pairs, encoding on the sending side and decoding on the
 * receiving side; the two static helpers build and read the three-part error list.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Message and method codec: values to bytes and back, plus the method-call and envelope forms built
 * on them. A success envelope carries the result, an error envelope code, message and details.
 */
public abstract class PayloadCodec {

   public abstract ByteBuffer encodeMessage(Object message);

   public abstract Object decodeMessage(ByteBuffer message);

   public abstract ByteBuffer encodeMethodCall(MethodCall call);

   public abstract MethodCall decodeMethodCall(ByteBuffer message);

   public abstract ByteBuffer encodeSuccessEnvelope(Object result);

   public abstract ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

   // A handler's exception: code "error" with the stack trace after the details.
   public abstract ByteBuffer encodeErrorEnvelope(String message, String stacktrace);

   /**
    * Returns the result of a success envelope; an error envelope throws with its code and message.
    */
   public abstract Object decodeEnvelope(ByteBuffer envelope);

   public static IllegalStateException envelopeError(List<?> error) {
      // Example: ["bad", "no id", null] gives "bad: no id"; with details 5 it gives "bad: no id
      // 5".
      return new IllegalStateException(error.get(0) + ": " + error.get(1) + (error.get(2) != null ? " " + error.get(2) : ""));
   }

   public static List<Object> errorParts(String code, String message, Object details) {
      // The order code, message, details matches the indices that envelopeError reads.
      return Arrays.asList(code, message, details);
   }
}
