/*
 * Text field that uses its right-hand compound drawable as a clear button and empties itself when
 * a touch is released over that drawable. Each constructor runs initialize, which stores the
 * drawable and attaches a focus listener and a text watcher. Both listeners call
 * setClearIconVisible, which swaps the right slot between the stored icon and null. The icon
 * appears when text is typed, or on focus gain if text exists, and is hidden when focus leaves or
 * the text is empty.
 */
package widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

public class CleanableEditText extends EditText {
    private boolean hasFocus;
    private Drawable clearIcon;

    public CleanableEditText(Context context) {
        super(context);
        initialize();
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CleanableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // Index 2 is the right drawable from layout XML. It must be captured before
        // setClearIconVisible(false) below removes it; if none was set the icon stays null and
        // never appears.
        clearIcon = getCompoundDrawables()[2];
        setOnFocusChangeListener(new ClearIconFocusListener());
        addTextChangedListener(new ClearIconTextWatcher());
        setClearIconVisible(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // a touch released over the right drawable clears the text
            boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight()))
                    && (event.getX() < (getWidth() - getPaddingRight()));

            // The band between the two bounds is the drawable plus its padding: width 300, total
            // right padding 60 and plain right padding 12 give x between 240 and 288. While the
            // icon is hidden the bounds are equal, so no x qualifies.
            if (isInnerWidth) {
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    protected final void setClearIconVisible(boolean visible) {
        // Reading the other three slots on each call keeps any left, top or bottom drawables in
        // place.
        Drawable icon = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                icon, getCompoundDrawables()[3]);
    }

    // Shake animation for this field
    public void setShakeAnimation() {
        // Moves up to 10 px right and down; CycleInterpolator(5) turns this into five
        // back-and-forth swings over the 1000 ms duration.
        Animation shakeAnimation = new TranslateAnimation(0, 10, 0, 10);
        shakeAnimation.setInterpolator(new CycleInterpolator(5));
        shakeAnimation.setDuration(1000);
        setAnimation(shakeAnimation);
    }

    private final class ClearIconTextWatcher implements TextWatcher {
        @Override
        public final void afterTextChanged(Editable s) {
            boolean isTyped = getText().toString().length() > 0;
            setClearIconVisible(isTyped);
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private final class ClearIconFocusListener implements OnFocusChangeListener {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            CleanableEditText.this.hasFocus = hasFocus;
            if (CleanableEditText.this.hasFocus) {
                boolean isTyped = getText().toString().length() > 0;
                setClearIconVisible(isTyped);
            } else {
                setClearIconVisible(false);
            }
        }
    }

}
