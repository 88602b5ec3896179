/*
 * Uses reflection over a message class's instance fields to freeze a message or to copy another
 * into it. fields gathers the non-static fields from the class up to Message, and makeImmutable
 * and mergeFrom each walk that list anew on every call.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Message schemas found by reflection: schemaFor gives the schema of one message class, which works
 * on the instance fields that class and its superclasses declare below Message.
 */
public final class SchemaRegistry {
   /**
    * Its type is Message itself, so its field list is empty; use schemaFor to get a schema for a
    * real message class.
    */
   public static final SchemaRegistry INSTANCE = new SchemaRegistry(Message.class);
   public final Class<?> type;

   public SchemaRegistry(Class<?> type) {
      this.type = type;
   }

   public SchemaRegistry schemaFor(Class<?> type) {
      // No cache: each call builds a new schema, and fields reflects over the class again.
      return new SchemaRegistry(type);
   }

   // Lists and maps become read-only and held messages are frozen too.
   public void makeImmutable(Message message) {
      try {
         for (Field field : fields()) {
            Object value = field.get(message);
            if (value instanceof List) {
               field.set(message, Collections.unmodifiableList((List<?>) value));
            } else if (value instanceof Map) {
               field.set(message, Collections.unmodifiableMap((Map<?, ?>) value));
            } else if (value instanceof Message && ((Message) value).isMutable()) {
               // The nested message's own class is walked; a nested message that is already
               // immutable is skipped.
               schemaFor(value.getClass()).makeImmutable((Message) value);
               ((Message) value).markImmutable();
            }
         }
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   // Copies the set fields of other into message; lists and maps are copied, so other stays unchanged.
   public void mergeFrom(Message message, Message other) {
      try {
         for (Field field : fields()) {
            Object value = field.get(other);
            if (value instanceof List) {
               value = new ArrayList<>((List<?>) value);
            } else if (value instanceof Map) {
               value = new LinkedHashMap<>((Map<?, ?>) value);
            }
            // A null in other never clears a field. A primitive field is boxed by get and so
            // always overwrites, e.g. 0 in other replaces 5. Nested messages are shared by
            // reference, not merged.
            if (value != null) {
               field.set(message, value);
            }
         }
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   private List<Field> fields() {
      List<Field> fields = new ArrayList<>();
      // type must be Message or extend it, because the walk ends only on reaching Message;
      // subclass fields come before superclass fields.
      for (Class<?> c = type; c != Message.class; c = c.getSuperclass()) {
         for (Field field : c.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
               field.setAccessible(true);
               fields.add(field);
            }
         }
      }
      return fields;
   }
}
