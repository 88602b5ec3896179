/*
 * Builds a Message by editing a mutable instance made from an immutable default. buildPartial
 * freezes the current instance in place and returns it, so ensureMutable must run before any later
 * edit to copy it into a fresh mutable instance; build also requires Message.isInitialized to
 * pass. clone gives a new builder the frozen instance, so both share it until one of them edits.
 */
package unnamed;

public abstract class MessageBuilder implements Cloneable {
   public Message instance;
   public final Message defaultInstance;

   public MessageBuilder(Message defaultInstance) {
      this.defaultInstance = defaultInstance;
      if (defaultInstance.isMutable()) {
         Errors.fail("Default instance must be immutable.");
         throw null;
      } else {
         this.instance = defaultInstance.newMutableInstance();
      }
   }

   public final Message build() {
      Message result = this.buildPartial();
      if (!Message.isInitialized(result, true)) {
         throw new UninitializedException();
      }
      return result;
   }

   public final Message buildPartial() {
      boolean mutable = this.instance.isMutable();
      Message current = this.instance;
      if (!mutable) {
         return current;
      } else {
         // The schema freezes the message's fields before the instance itself is marked immutable.
         SchemaRegistry.INSTANCE.schemaFor(current.getClass()).makeImmutable(current);
         current.markImmutable();
         return this.instance;
      }
   }

   public final void ensureMutable() {
      if (!this.instance.isMutable()) {
         Message newInstance = this.defaultInstance.newMutableInstance();
         Message current = this.instance;
         // Copies the frozen instance's data into the fresh one, leaving the frozen one unchanged
         // for whoever already holds it.
         SchemaRegistry.INSTANCE.schemaFor(newInstance.getClass()).mergeFrom(newInstance, current);
         this.instance = newInstance;
      }
   }

   @Override
   public final Object clone() {
      MessageBuilder builder = (MessageBuilder) this.defaultInstance.dynamicMethod(5);
      builder.instance = this.buildPartial();
      return builder;
   }
}
