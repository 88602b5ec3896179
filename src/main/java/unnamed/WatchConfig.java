package unnamed;

/**
 * Settings handed to a kind 1 handler. The handler keeps none of them.
 */
public final class WatchConfig {
}
