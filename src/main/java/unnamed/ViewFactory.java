/*
 * Subclasses implement create, which gets the arguments after argsCodec decodes them and returns a
 * Handle whose view is shown until dispose is called.
 */
package unnamed;

import android.view.View;

/**
 * Builds the platform views of one view type. Creation arguments are decoded with argsCodec.
 */
public abstract class ViewFactory {
   public final PayloadCodec argsCodec;

   protected ViewFactory(PayloadCodec argsCodec) {
      this.argsCodec = argsCodec;
   }

   public abstract Handle create(Object args);

   /**
    * One created platform view: its Android view, and dispose once it is dropped.
    */
   public interface Handle {
      View getView();

      void dispose();
   }
}
