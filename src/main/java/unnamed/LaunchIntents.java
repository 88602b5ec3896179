/*
 * Turns one launch intent into a pending route map held in PluginHandler.pendingTapRoute.
 */
package unnamed;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LaunchIntents {

   /**
    * A notification tap (ROUTE with a route_tab extra) stores its route for consumeTapRoute, which
    * hands it out once. Any other intent changes nothing.
    */
   public static void handle(Intent intent) {
      if (intent == null || !"net.belvelix.driver.notify.ROUTE".equals(intent.getAction())) {
         return;
      }
      String tab = intent.getStringExtra("route_tab");
      if (tab == null) {
         return;
      }
      // LinkedHashMap keeps tab before rideId in iteration order.
      Map<String, Object> route = new LinkedHashMap<>();
      route.put("tab", tab);
      // A missing ride id still adds the key, with a null value.
      route.put("rideId", intent.getStringExtra("route_ride_id"));
      // A newer tap replaces any route that has not been taken yet.
      PluginHandler.pendingTapRoute = route;
   }
}
