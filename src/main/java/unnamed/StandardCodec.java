/*
 * Encodes values, method calls and reply envelopes for the binary channel, and reads them back.
 * Writers build bytes in a growable stream through writeValue and writeSize and return a direct
 * buffer from wrap. Readers force little-endian order on the given buffer and walk it with
 * readValue and readSize. Every decode requires the input to be used up exactly; leftover bytes or
 * an unknown type byte throw IllegalArgumentException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binary standard message format, little endian: one type byte per value (0 null, 1 true, 2 false,
 * 3 int, 4 long, 6 double aligned to 8, 7 string, 8 byte array, 12 list, 13 map), sizes in one byte
 * below 254, else 254 and two bytes, or 255 and four. A call is the method name then the arguments;
 * an envelope is 0 and the result, or 1 and code, message and details.
 */
public final class StandardCodec extends PayloadCodec {
   /**
    * Holds no state, so one instance serves every channel.
    */
   public static final StandardCodec instance = new StandardCodec();

   @Override
   public final ByteBuffer encodeMessage(Object message) {
      // A null message becomes a null buffer, not a type-0 byte; decodeMessage maps that back to
      // null.
      if (message == null) {
         return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeValue(out, message);
      return wrap(out);
   }

   @Override
   public final Object decodeMessage(ByteBuffer message) {
      if (message == null) {
         return null;
      }
      // Sets the order on the caller's own buffer, and reading advances that buffer's position.
      message.order(ByteOrder.LITTLE_ENDIAN);
      Object value = readValue(message);
      if (message.hasRemaining()) {
         throw new IllegalArgumentException("Message corrupted");
      }
      return value;
   }

   @Override
   public final ByteBuffer encodeMethodCall(MethodCall call) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeValue(out, call.method);
      writeValue(out, call.arguments);
      return wrap(out);
   }

   @Override
   public final MethodCall decodeMethodCall(ByteBuffer message) {
      message.order(ByteOrder.LITTLE_ENDIAN);
      Object method = readValue(message);
      Object arguments = readValue(message);
      // A method name that is not a String, or trailing bytes, both end in the throw below.
      if (method instanceof String && !message.hasRemaining()) {
         return new MethodCall((String) method, arguments);
      }
      throw new IllegalArgumentException("Method call corrupted");
   }

   @Override
   public final ByteBuffer encodeSuccessEnvelope(Object result) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(0);
      writeValue(out, result);
      return wrap(out);
   }

   @Override
   public final ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(1);
      writeValue(out, code);
      writeValue(out, message);
      writeValue(out, details);
      return wrap(out);
   }

   @Override
   public final ByteBuffer encodeErrorEnvelope(String message, String stacktrace) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(1);
      // This form writes four values, with the stack trace after null details; decodeEnvelope
      // reads every remaining value, so it accepts them.
      writeValue(out, "error");
      writeValue(out, message);
      writeValue(out, null);
      writeValue(out, stacktrace);
      return wrap(out);
   }

   @Override
   public final Object decodeEnvelope(ByteBuffer envelope) {
      envelope.order(ByteOrder.LITTLE_ENDIAN);
      // An empty envelope throws BufferUnderflowException here.
      byte flag = envelope.get();
      if (flag == 0) {
         Object result = readValue(envelope);
         if (!envelope.hasRemaining()) {
            return result;
         }
      } else if (flag == 1) {
         ArrayList<Object> error = new ArrayList<>();
         while (envelope.hasRemaining()) {
            error.add(readValue(envelope));
         }
         // Needs at least code, message and details, with a String code.
         if (error.size() >= 3 && error.get(0) instanceof String) {
            throw envelopeError(error);
         }
      }
      // Reached on a flag other than 0 or 1, or on a success envelope with trailing bytes.
      throw new IllegalArgumentException("Envelope corrupted");
   }

   public static ByteBuffer wrap(ByteArrayOutputStream out) {
      byte[] bytes = out.toByteArray();
      // flip sets position to 0 and limit to the length, so reading starts at the first byte.
      return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
   }

   public static void writeInt(ByteArrayOutputStream out, long value, int byteCount) {
      for (int i = 0; i < byteCount; i++) {
         // Least significant byte first: 0x01020304 with 4 bytes gives 04 03 02 01.
         out.write((int) (value >>> (8 * i)) & 0xff);
      }
   }

   public static void writeSize(ByteArrayOutputStream out, int size) {
      // 254 and 255 are markers, so one byte covers only 0 to 253. E.g. 10 is written as 10, 300
      // as 254, 2C, 01, and 70000 as 255 followed by four bytes.
      if (size < 254) {
         out.write(size);
      } else if (size <= 0xffff) {
         out.write(254);
         writeInt(out, size, 2);
      } else {
         out.write(255);
         writeInt(out, size, 4);
      }
   }

   public static void writeValue(ByteArrayOutputStream out, Object value) {
      if (value == null) {
         out.write(0);
      } else if (value instanceof Boolean) {
         out.write((Boolean) value ? 1 : 2);
      } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
         // Short and Byte share type 3 and come back as Integer.
         out.write(3);
         writeInt(out, ((Number) value).intValue(), 4);
      } else if (value instanceof Long) {
         out.write(4);
         writeInt(out, (Long) value, 8);
      } else if (value instanceof Double || value instanceof Float) {
         // A Float is written as a double and comes back as Double.
         out.write(6);
         // Padding counts from the start of this stream, and readValue aligns on the buffer
         // position, so both must start at the same byte. E.g. a success envelope of 1.5 has the
         // flag at 0, the type at 1, zeros at 2 to 7 and the double at 8 to 15.
         while (out.size() % 8 != 0) {
            out.write(0);
         }
         writeInt(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
      } else if (value instanceof String) {
         // The size counts UTF-8 bytes, not chars.
         byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
         out.write(7);
         writeSize(out, bytes.length);
         out.write(bytes, 0, bytes.length);
      } else if (value instanceof byte[]) {
         byte[] bytes = (byte[]) value;
         out.write(8);
         writeSize(out, bytes.length);
         out.write(bytes, 0, bytes.length);
      } else if (value instanceof List) {
         List<?> list = (List<?>) value;
         out.write(12);
         writeSize(out, list.size());
         for (Object item : list) {
            writeValue(out, item);
         }
      } else if (value instanceof Map) {
         Map<?, ?> map = (Map<?, ?>) value;
         out.write(13);
         writeSize(out, map.size());
         // Entries go out in the map's iteration order, which the HashMap built on decode does not
         // keep.
         for (Map.Entry<?, ?> entry : map.entrySet()) {
            writeValue(out, entry.getKey());
            writeValue(out, entry.getValue());
         }
      } else {
         throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
      }
   }

   public static int readSize(ByteBuffer buffer) {
      // The mask reads the byte as unsigned so that 254 and 255 match; getChar then reads two
      // bytes as an unsigned 16-bit size.
      int size = buffer.get() & 0xff;
      if (size == 254) {
         return buffer.getChar();
      }
      return size == 255 ? buffer.getInt() : size;
   }

   public static Object readValue(ByteBuffer buffer) {
      // Only empty input is checked here; a number cut short throws BufferUnderflowException from
      // ByteBuffer.
      if (!buffer.hasRemaining()) {
         throw new IllegalArgumentException("Message corrupted");
      }
      byte type = buffer.get();
      switch (type) {
         case 0:
            return null;
         case 1:
            return Boolean.TRUE;
         case 2:
            return Boolean.FALSE;
         case 3:
            return buffer.getInt();
         case 4:
            return buffer.getLong();
         case 6:
            // Skips the zeros the writer padded with.
            while (buffer.position() % 8 != 0) {
               buffer.get();
            }
            return buffer.getDouble();
         case 7:
         case 8: {
            byte[] bytes = new byte[readSize(buffer)];
            buffer.get(bytes);
            // Types 7 and 8 share the size-then-bytes layout and differ only in the result type.
            return type == 7 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
         }
         case 12: {
            int size = readSize(buffer);
            ArrayList<Object> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
               list.add(readValue(buffer));
            }
            return list;
         }
         case 13: {
            int size = readSize(buffer);
            HashMap<Object, Object> map = new HashMap<>();
            for (int i = 0; i < size; i++) {
               // Arguments are evaluated left to right, so the key is read before its value; a
               // repeated key keeps its last value.
               map.put(readValue(buffer), readValue(buffer));
            }
            return map;
         }
         default:
            // Type bytes 5, 9 to 11 and anything above 13 are not part of this format.
            throw new IllegalArgumentException("Message corrupted");
      }
   }
}
