/*
 * Stand-in for the local widget library (com.widget), which is not served: an AlertDialog that
 * shows only the view given to setView, on a transparent window with no frame around it.
 */
package com.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

public class BaseTransparentDialog extends AlertDialog {

    public BaseTransparentDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setView(View view) {
        super.setView(view, 0, 0, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
