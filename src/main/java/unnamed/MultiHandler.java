/*
 * Dispatches decoded method calls by the handler's kind. For kind 17 each SystemChrome call's
 * arguments are wrapped in org.json types and parsed by a static PluginHandler helper, the parsed
 * setting goes into value and the call answers null. For kinds 16 and 19 the arguments are read as
 * a map of ids, numbers and bytes and passed to the ViewsChannelHandler; most calls share one null
 * answer at the end, while a texture layer create, resize and isSurfaceControlEnabled answer on
 * their own.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method handler an engine channel's owner registers; kind names the channel. Kind 17 is the
 * platform channel, kinds 16 and 19 the platform views channels, whose calls go to the views handler
 * the owner holds in secondary. A call the owner has no code for,
 * and every call of the other kinds, answers not implemented. value holds what the owner hands in,
 * or for kind 17 the last system chrome setting parsed.
 */
public class MultiHandler implements ChannelHandler {
   public final int kind;
   public final PluginHandler owner;
   public Object value;

   public MultiHandler(int kind, PluginHandler owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onMethodCall(MethodCall call, ChannelResult result) {
      Object args = call.arguments;
      if (kind == 17) {
         try {
            switch (call.method) {
               case "SystemChrome.setPreferredOrientations":
                  value = PluginHandler.parseOrientationMask(owner, new JSONArray((Collection<?>) args));
                  break;
               case "SystemChrome.setEnabledSystemUIOverlays":
                  value = PluginHandler.parseSystemUiOverlays(owner, new JSONArray((Collection<?>) args));
                  break;
               case "SystemChrome.setEnabledSystemUIMode":
                  // The UI mode arrives as a single string, not a list.
                  value = PluginHandler.parseSystemUiMode(owner, (String) args);
                  break;
               case "SystemChrome.setSystemUIOverlayStyle":
                  value = PluginHandler.parseSystemUiStyle(owner, new JSONObject((Map<?, ?>) args));
                  break;
               default:
                  result.notImplemented();
                  return;
            }
         } catch (JSONException e) {
            // A parse failure answers with code "error" and the exception's message, and value
            // keeps its earlier setting because the assignment never runs.
            result.error("error", e.getMessage(), null);
            return;
         }
         // Reached only after a parse succeeded; the answer carries no data.
         result.success(null);
         return;
      }
      if (kind != 16 && kind != 19) {
         result.notImplemented();
         return;
      }
      // Non-map arguments leave map null; touch, clearFocus and synchronizeToNativeViewHierarchy
      // read args directly instead.
      Map<?, ?> map = args instanceof Map ? (Map<?, ?>) args : null;
      // Cast on every call, so owner.secondary must hold a ViewsChannelHandler before any views
      // call arrives.
      ViewsChannelHandler views = (ViewsChannelHandler) owner.secondary;
      switch (call.method) {
         case "create": {
            // params are raw bytes from the codec, wrapped unparsed for ViewCreationRequest;
            // missing params give a null buffer.
            Object params = map.get("params");
            ViewCreationRequest request = new ViewCreationRequest(intOf(map.get("id")), (String) map.get("viewType"),
                  intOf(map.get("direction")), params != null ? ByteBuffer.wrap((byte[]) params) : null);
            // platform_views_2 always builds the view here; platform_views picks a layer.
            if (kind == 19) {
               views.createPlatformView(request);
            } else if (Boolean.TRUE.equals(map.get("hybrid"))) {
               views.createForPlatformViewLayer(request);
            } else {
               // The texture layer path answers with whatever createForTextureLayer returns, so it
               // skips the shared null success.
               result.success(views.createForTextureLayer(request));
               return;
            }
            break;
         }
         case "dispose":
            views.dispose(intOf(map.get("id")));
            break;
         case "resize":
            // The relay keeps the result for whoever resizes the view to answer.
            views.resize(new ViewResizeRequest(intOf(map.get("id"))), new ResultRelay(result, 0));
            // Returns without answering, so the relay's later answer is the only one.
            return;
         case "offset":
            // top and left may arrive as any Number and are widened to double, so 12 becomes 12.0.
            views.offset(intOf(map.get("id")), ((Number) map.get("top")).doubleValue(), ((Number) map.get("left")).doubleValue());
            break;
         case "touch":
            // touch sends a list, not a map, and TouchEvent reads it whole.
            views.onTouch(new TouchEvent((List<?>) args));
            break;
         case "setDirection":
            views.setDirection(intOf(map.get("id")), intOf(map.get("direction")));
            break;
         case "clearFocus":
            // clearFocus and synchronizeToNativeViewHierarchy take a bare id or boolean as their
            // whole arguments.
            views.clearFocus(intOf(args));
            break;
         case "synchronizeToNativeViewHierarchy":
            views.synchronizeToNativeViewHierarchy((Boolean) args);
            break;
         case "isSurfaceControlEnabled":
            // Answers the flag itself instead of null.
            result.success(views.isSurfaceControlEnabled());
            return;
         default:
            result.notImplemented();
            return;
      }
      // Shared null success for create on platform_views_2 or a hybrid layer, and for dispose,
      // offset, touch, setDirection, clearFocus and synchronizeToNativeViewHierarchy.
      result.success(null);
   }

   /**
    * Takes any Number and truncates with intValue, so 3.9 gives 3; null or a non-number throws.
    */
   public static int intOf(Object number) {
      return ((Number) number).intValue();
   }
}
