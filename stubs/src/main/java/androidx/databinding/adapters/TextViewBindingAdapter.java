// Stand-in for the data binding runtime: TextView binding adapter (setText only).
package androidx.databinding.adapters;

import android.text.Spanned;
import android.widget.TextView;

public class TextViewBindingAdapter {

    /** Sets the text only when it differs from the current text, so cursor and listeners are left alone. */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == old) {
            return;
        }
        if (text == null) {
            if (old == null || old.length() == 0) {
                return;
            }
        } else if (old != null) {
            boolean same = text instanceof Spanned
                    ? text.equals(old)
                    : text.toString().contentEquals(old);
            if (same) {
                return;
            }
        }
        view.setText(text);
    }
}
