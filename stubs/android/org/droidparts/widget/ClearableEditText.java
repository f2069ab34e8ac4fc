package org.droidparts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Stand-in for DroidParts' ClearableEditText (not served here): an EditText that shows a clear icon at its end
 * while it has text; touching the icon empties the text and calls the Listener.
 */
public class ClearableEditText extends EditText {

    public interface Listener {
        void didClearText();
    }

    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The icon shows whenever there is text; in DroidParts it shows only while the field has
        // focus.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, text.length() > 0 ? android.R.drawable.ic_menu_close_clear_cancel : 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onIcon = getCompoundDrawablesRelative()[2] != null && event.getX() >= getWidth() - getTotalPaddingRight();
        if (!onIcon) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setText("");
            if (listener != null) listener.didClearText();
        }
        return true;
    }
}
