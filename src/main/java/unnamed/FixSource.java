/*
 * Each trip fix is tagged with one of these three origins.
 */
package unnamed;

/**
 * Where a trip fix came from: the GPS listener, the watchdog's single fix, or outside the service.
 */
public enum FixSource {
   LISTENER,
   WATCHDOG,
   EXTERNAL
}
