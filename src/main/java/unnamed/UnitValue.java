package unnamed;

/**
 * The outcome of a step that returns nothing: kotlin's Unit, so Java and Kotlin results compare alike.
 */
public final class UnitValue {
   public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;
}
