/*
 * Use matches, not find: find accepts any id that contains an allowed run, e.g. one with a slash
 * in it.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * Ride ids name the points file, so only letters, digits, '_' and '-' are allowed (no path separator).
 */
public final class RideIdPattern {
   public final Pattern pattern = Pattern.compile("[A-Za-z0-9_-]{1,64}");
}
