/*
 * Builds form controls for the sign-in screens. It makes a password field paired with a checkbox
 * that shows or hides the text, plus checkboxes styled with the app's ink colour and a 48dp
 * minimum touch height.
 */
package com.telrevex.live;

import android.app.Activity;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

final class AuthUi {
    static EditText password(Activity activity, LinearLayout form, String label) {
        EditText input = Ui.input(activity, form, label, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The toggle's label reuses the field label, and the toggle is appended to the form after
        // the input is created.
        CheckBox show = check(activity, "顯示" + label);
        show.setOnCheckedChangeListener((button, visible) -> {
            input.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Puts the caret back after the last character once the text is shown or masked again.
            input.setSelection(input.length());
        });
        form.addView(show);
        return input;
    }

    static CheckBox check(Activity activity, String text) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextSize(14);
        box.setTextColor(Ui.INK);
        box.setMinHeight(Ui.dp(activity, 48));
        return box;
    }
}
