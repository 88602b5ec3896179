/*
 * RideWatchService receives a mode by its name, in the mode extra.
 */
package unnamed;

/**
 * What the ride watch service shows: nothing, the standby notification, or a ride with location
 * listeners.
 */
public enum WatchMode {
   NONE,
   STANDBY,
   RIDE
}
