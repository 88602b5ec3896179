/*
 * Keyboard helper that keeps one pending accent between calls and applies it to the next ordinary
 * code point.
 */
package unnamed;

import android.view.KeyCharacterMap;

/**
 * Applies a pending dead key (combining accent) to the next character, e.g. ´ then e gives é.
 */
public final class CharacterCombiner {
   public int combining;

   public final Character combine(int codePoint) {
      char character = (char) codePoint;
      if ((codePoint & KeyCharacterMap.COMBINING_ACCENT) != 0) {
         // A dead key only becomes pending; two in a row combine with each other.
         int accent = codePoint & KeyCharacterMap.COMBINING_ACCENT_MASK;
         combining = combining != 0 ? KeyCharacterMap.getDeadChar(combining, accent) : accent;
      } else if (combining != 0) {
         int combined = KeyCharacterMap.getDeadChar(combining, codePoint);
         // getDeadChar returns 0 when the accent and character have no combined form; the plain
         // character is then returned and the accent is dropped.
         if (combined > 0) {
            character = (char) combined;
         }
         combining = 0;
      }
      return character;
   }
}
