/*
 * Implements PayloadCodec over UTF-8 JSON text: encoding goes through wrap into org.json objects
 * and then to text, and decoding goes through JSONTokener and then plain. The method-call and
 * envelope methods build on encodeMessage and decodeMessage, and decodeEnvelope either returns the
 * single result or throws the error that a list of three or more parts describes.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON codec: a call is {"method":..,"args":..}, a success envelope [result], an error envelope
 * [code, message, details]. Decoded values come out as plain maps, lists, strings and numbers.
 */
public final class JsonCodec extends PayloadCodec {
   public static final JsonCodec instance = new JsonCodec();

   @Override
   public final ByteBuffer encodeMessage(Object message) {
      // A null message encodes as a null buffer, which decodeMessage turns back into null.
      if (message == null) {
         return null;
      }
      Object wrapped = wrap(message);
      // A top-level string is quoted here because String.valueOf would write it bare, e.g. hi
      // becomes "hi" with its quotes.
      String text = wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      // flip sets position 0 and limit to the byte count, so readers see exactly the encoded text.
      return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
   }

   @Override
   public final Object decodeMessage(ByteBuffer message) {
      if (message == null) {
         return null;
      }
      // Reads from the buffer's position to its limit, which leaves the position at the limit.
      byte[] bytes = new byte[message.remaining()];
      message.get(bytes);
      try {
         return plain(new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue());
      } catch (JSONException e) {
         // Malformed text surfaces as IllegalArgumentException, not JSONException.
         throw new IllegalArgumentException("Invalid JSON", e);
      }
   }

   @Override
   public final ByteBuffer encodeMethodCall(MethodCall call) {
      HashMap<String, Object> map = new HashMap<>();
      map.put("method", call.method);
      map.put("args", call.arguments);
      return this.encodeMessage(map);
   }

   @Override
   public final MethodCall decodeMethodCall(ByteBuffer message) {
      Object decoded = this.decodeMessage(message);
      // Anything other than a map with a string method, e.g. a bare list, is rejected.
      if (decoded instanceof Map && ((Map) decoded).get("method") instanceof String) {
         Map map = (Map) decoded;
         return new MethodCall((String) map.get("method"), map.get("args"));
      }
      throw new IllegalArgumentException("Invalid method call: " + decoded);
   }

   @Override
   public final ByteBuffer encodeSuccessEnvelope(Object result) {
      ArrayList<Object> list = new ArrayList<>();
      list.add(result);
      return this.encodeMessage(list);
   }

   @Override
   public final ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
      return this.encodeMessage(errorParts(code, message, details));
   }

   @Override
   public final ByteBuffer encodeErrorEnvelope(String message, String stacktrace) {
      // The stacktrace goes after the parts errorParts gives for the code "error".
      ArrayList<Object> list = new ArrayList<>(errorParts("error", message, null));
      list.add(stacktrace);
      return this.encodeMessage(list);
   }

   @Override
   public final Object decodeEnvelope(ByteBuffer envelope) {
      Object decoded = this.decodeMessage(envelope);
      if (decoded instanceof List) {
         List list = (List) decoded;
         // A one-element list is a success, even when that element is null.
         if (list.size() == 1) {
            return list.get(0);
         }
         // Lists of three or more that start with a string code are errors; any other shape, e.g.
         // an empty list, ends in the invalid-envelope exception.
         if (list.size() >= 3 && list.get(0) instanceof String) {
            throw envelopeError(list);
         }
      }
      throw new IllegalArgumentException("Invalid envelope: " + decoded);
   }

   // Map keys are written as their strings, e.g. a permission number 3 as "3".
   public static Object wrap(Object value) {
      if (value instanceof Map) {
         JSONObject object = new JSONObject();
         for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            try {
               object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
            } catch (JSONException e) {
               throw new IllegalArgumentException(e);
            }
         }
         return object;
      }
      if (value instanceof List) {
         JSONArray array = new JSONArray();
         for (Object item : (List<?>) value) {
            array.put(wrap(item));
         }
         return array;
      }
      // Other values such as numbers, booleans and strings go through JSONObject.wrap.
      return JSONObject.wrap(value);
   }

   // JSONObject and JSONArray become maps and lists, and JSONObject.NULL becomes null.
   public static Object plain(Object value) throws JSONException {
      if (value == JSONObject.NULL) {
         return null;
      }
      if (value instanceof JSONArray) {
         JSONArray array = (JSONArray) value;
         ArrayList<Object> list = new ArrayList<>(array.length());
         for (int i = 0; i < array.length(); i++) {
            list.add(plain(array.get(i)));
         }
         return list;
      }
      if (value instanceof JSONObject) {
         JSONObject object = (JSONObject) value;
         HashMap<String, Object> map = new HashMap<>();
         for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Nested values are converted recursively, so a decoded result holds no org.json
            // types.
            map.put(key, plain(object.get(key)));
         }
         return map;
      }
      return value;
   }
}
