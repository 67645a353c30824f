/*
 * Text field that replaces the system selection toolbar with its own Copy and Paste context menu,
 * where Paste is offered and applied only when the clipboard holds digits alone. A long press
 * opens the menu. onCreateContextMenu builds it and hides items that cannot apply, and
 * ContextMenuItemClickListener acts on the chosen label. Copying goes through copyText and reading
 * through getPrimaryClip, with a separate legacy clipboard path below Honeycomb. The field also
 * keeps the cursor at the end of the text and asks for focus back whenever it loses it.
 */
package widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.fpt.radvideovoicecall.v5.R;

/**
 * Text field with its own copy/paste context menu; only digits can be pasted.
 */
public class CustomEditText extends EditText {
    /**
     * Holds the Copy and Paste labels from the platform strings and is filled on the first menu
     * build. The click listener tells items apart by comparing titles against these entries, so
     * their order matters.
     */
    String[] menuLabels;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLongClickable(true);
        setClickable(true);
        setFocusable(true);
        setSelected(true);

        // On these APIs a selection attempt reaches SelectionActionModeCallback instead of showing
        // the standard toolbar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            setCustomSelectionActionModeCallback(new SelectionActionModeCallback());
        }

        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Runs after every edit, including a paste through setText, so the caret always lands
        // after the last character.
        setSelection(getText().length()); // keep the cursor at the end
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Releasing the finger cancels any pending long press, so a short tap does not open
            // the menu.
            this.cancelLongPress();
        }

        return super.onTouchEvent(event);
    }

    /*
     * Shows the custom context menu on long click.
     */
    @Override
    public boolean performLongClick() {
        // Returning true marks the long click as consumed; showContextMenu leads to
        // onCreateContextMenu below.
        showContextMenu();
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        ContextMenuItemClickListener menuItemClickListener = new ContextMenuItemClickListener();
        if (menuLabels == null) {
            Resources res = getResources();
            menuLabels = new String[]{
                    res.getString(android.R.string.copy),
                    res.getString(android.R.string.paste),
            };


        }
        // Item id and order both equal the array index, so getItem(0) is Copy and getItem(1) is
        // Paste.
        for (int i = 0; i < menuLabels.length; i++) {
            menu.add(0, i, i, menuLabels[i]).setOnMenuItemClickListener(menuItemClickListener);
        }

        if (this.getText().length() == 0) {
            menu.getItem(0).setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The pattern needs at least one digit and nothing else: "0123" keeps Paste visible,
            // while "12 34" or an empty clipboard hides it.
            if (clipboardManager.getText() == null || !clipboardManager.getText().toString().matches("^[0-9]+$")) {
                menu.getItem(1).setVisible(false);
            }
        } else {
            ClipData clipData = getPrimaryClip();
            // Only the first clip item is checked here, whereas the paste itself joins all items.
            if (clipData == null || clipData.getItemCount() == 0 || !clipData.getItemAt(0).coerceToText(getContext()).toString().matches("^[0-9]+$")) {
                menu.getItem(1).setVisible(false);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final class SelectionActionModeCallback implements ActionMode.Callback {

        @Override
        public final boolean onActionItemClicked(ActionMode mode,
                                                 MenuItem menuItem) {
            return false;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Starting a selection copies the whole text, and returning false stops the action
            // mode from opening, so no selection toolbar appears.
            copyText();
            return false; // no action mode is started
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

    }

    private final class ContextMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            CustomEditText textView = CustomEditText.this;
            CharSequence title = item.getTitle();

            if (TextUtils.equals(title, menuLabels[0])) { // COPY
                copyText();
            } else if (TextUtils.equals(title, menuLabels[1])) { // PASTE
                String suggestionText = "";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboardManager = (ClipboardManager) textView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager.getText() != null) {
                        suggestionText = clipboardManager.getText().toString();
                    }
                } else {
                    ClipData clipData = textView.getPrimaryClip();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            // Items "12" and "34" become "1234", which still passes isNumeric.
                            suggestionText += clipData.getItemAt(i).coerceToText(textView.getContext()).toString(); // support multiple items in clipboard
                        }
                    }
                }
                // A result with any non-digit, or an empty result, leaves the text unchanged, yet
                // the click is still reported as handled.
                if (CustomEditText.isNumeric(suggestionText)) {
                    textView.setText(suggestionText);
                }
            } else {
                return false;
            }
            return true;
        }

    }

    @SuppressLint("NewApi")
    final void copyText() {
        Editable messageText = getText();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((ClipboardManager) getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE)).setText(messageText);
        } else {
            // The current text becomes a plain-text clip with no label and replaces the primary
            // clip.
            ClipData clip = ClipData.newPlainText(null, messageText);
            ((android.content.ClipboardManager) getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        }
        Toast.makeText(getContext(), R.string.toast_copied, Toast.LENGTH_SHORT).show();
    }

    final ClipData getPrimaryClip() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Can be null when the clipboard holds nothing; both callers check for that before reading
        // items.
        return clipboard.getPrimaryClip();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus immediately requests it again, so the field keeps focus while it stays
        // focusable.
        if (!gainFocus) {
            requestFocus();
        }
    }


    static boolean isNumeric(String str) {
        return str.matches("^[0-9]+$");  // digits only
    }

}
