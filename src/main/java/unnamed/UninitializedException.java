/*
 * Unchecked, so callers of build need not declare it, and its message is fixed.
 */
package unnamed;

/**
 * Thrown by MessageBuilder.build when the message's required fields are not all set.
 */
public final class UninitializedException extends RuntimeException {
   public UninitializedException() {
      super("Message was missing required fields.");
   }
}
