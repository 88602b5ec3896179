package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PairMaps {

   /**
    * Keys keep the pairs' order; a repeated key keeps the last value.
    */
   public static Map toMap(ChannelSound[] pairs) {
      LinkedHashMap map = new LinkedHashMap(pairs.length);
      for (ChannelSound pair : pairs) {
         map.put(pair.channelId, pair.sound);
      }
      return map;
   }
}
