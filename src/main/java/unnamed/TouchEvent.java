/*
 * Turns a decoded touch argument list into a MotionEvent and its target view id. Integers go
 * through MultiHandler.intOf and floats through floatOf, and argument lists 5 and 6 are read in
 * step, pointer by pointer.
 */
package unnamed;

import android.view.MotionEvent;

import java.util.List;

/**
 * A touch the framework sends to one platform view, rebuilt as a MotionEvent.
 */
public final class TouchEvent {
   public final int viewId;
   public final MotionEvent event;

   /**
    * args in the order of the touch call: id, downTime, eventTime, action, pointerCount, pointer
    * properties [id, toolType], pointer coords [orientation, pressure, size, toolMajor, toolMinor,
    * touchMajor, touchMinor, x, y], metaState, buttonState, xPrecision, yPrecision, deviceId,
    * edgeFlags, source, flags.
    */
   public TouchEvent(List<?> args) {
      this.viewId = MultiHandler.intOf(args.get(0));
      // pointerCount sizes both arrays; argument lists 5 and 6 need at least that many entries, or
      // get throws IndexOutOfBoundsException.
      int count = MultiHandler.intOf(args.get(4));
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      for (int i = 0; i < count; i++) {
         List<?> p = (List<?>) ((List<?>) args.get(5)).get(i);
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = MultiHandler.intOf(p.get(0));
         properties[i].toolType = MultiHandler.intOf(p.get(1));
         List<?> c = (List<?>) ((List<?>) args.get(6)).get(i);
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].orientation = floatOf(c.get(0));
         coords[i].pressure = floatOf(c.get(1));
         coords[i].size = floatOf(c.get(2));
         coords[i].toolMajor = floatOf(c.get(3));
         coords[i].toolMinor = floatOf(c.get(4));
         coords[i].touchMajor = floatOf(c.get(5));
         coords[i].touchMinor = floatOf(c.get(6));
         coords[i].x = floatOf(c.get(7));
         coords[i].y = floatOf(c.get(8));
      }
      // Times go through Number.longValue because the codec yields Integer or Long, depending on
      // the type the sender wrote; e.g. an Integer 1000 gives 1000L.
      this.event = MotionEvent.obtain(((Number) args.get(1)).longValue(), ((Number) args.get(2)).longValue(),
            MultiHandler.intOf(args.get(3)), count, properties, coords, MultiHandler.intOf(args.get(7)),
            MultiHandler.intOf(args.get(8)), floatOf(args.get(9)), floatOf(args.get(10)), MultiHandler.intOf(args.get(11)),
            MultiHandler.intOf(args.get(12)), MultiHandler.intOf(args.get(13)), MultiHandler.intOf(args.get(14)));
   }

   private static float floatOf(Object number) {
      // Takes any Number, such as the Double the codec decodes, and narrows it; null throws
      // NullPointerException.
      return ((Number) number).floatValue();
   }
}
