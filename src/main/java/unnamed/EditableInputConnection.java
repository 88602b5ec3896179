/*
 * Gives an input method a BaseInputConnection in full-editor mode whose getEditable returns the
 * Editable passed in, so composed and committed text edits that buffer.
 */
package unnamed;

import android.text.Editable;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection whose editable is the app's own buffer.
 */
public final class EditableInputConnection extends BaseInputConnection {
   public final Editable editable;

   public EditableInputConnection(View targetView, Editable editable) {
      super(targetView, true);
      this.editable = editable;
   }

   @Override
   public final Editable getEditable() {
      return this.editable;
   }
}
