/*
 * EditText that never acts as a text editor for input methods. It hides the cursor, reports that
 * it is not an editor and returns no input connection, so the soft keyboard cannot attach, while
 * code can still set its text.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class NoKeyboardEditText extends androidx.appcompat.widget.AppCompatEditText {

    public NoKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableCursor();
    }

    private void disableCursor() {
        setCursorVisible(false);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Делает виджет "не-редактором":
        // клавиатура не может появиться вообще.
        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return null;
    }
}
