/*
 * Shows messages in one shared custom toast, held in a static field so a new message reuses it
 * instead of stacking toasts. The first call builds a horizontal LinearLayout with a drawable
 * background and a centred white 18 sp TextView, places it at the top centre and shows it. Later
 * calls only replace the text of the layout's child at index 1 and show it again. cancel hides the
 * toast and clears the field, so the next message builds a fresh one.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solritro.food.pages.R;

public class LsServiceToast {

    private static Toast mToast = null;
    private final int LENGTH_SHORT = 0;
    private final int LENGTH_LONG = 1;

    public LsServiceToast (Context context , String msg , int duration){

        // Any duration other than 0 or 1 falls back to 0; for example, 5 becomes 0. The duration
        // is only applied when the toast is built, so later messages keep the first one's
        // duration.
        if(duration != LENGTH_SHORT && duration != LENGTH_LONG )
            duration = LENGTH_SHORT;

        if (mToast != null) {
            LinearLayout layout = (LinearLayout) mToast.getView();
            TextView tv = (TextView) layout.getChildAt(1);
            tv.setText(msg);
        } else {
            // A toast with its own view, since makeText gives no view on newer Android versions; its
            // first child stands for the default message view, so the added TextView is child 1.
            mToast = new Toast(context);
            mToast.setView(new LinearLayout(context));
            ((LinearLayout) mToast.getView()).addView(new TextView(context));
            mToast.setDuration(duration);
            LinearLayout layout = (LinearLayout) mToast.getView();

            layout.setBackgroundDrawable( context.getResources().getDrawable(R.drawable.lstoast_bg));

            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(android.view.Gravity.CENTER_VERTICAL);

            android.widget.LinearLayout.LayoutParams lps  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lps.setMargins(10, 0, 10, 0);
            layout.setLayoutParams(lps);


            TextView tv = new TextView( context );

            tv.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize( TypedValue.COMPLEX_UNIT_SP , 18);
            tv.setPadding(0, 0, 0, 0);
            // The 00 alpha makes this colour fully transparent, so the layout's background shows
            // through behind the text.
            tv.setBackgroundColor( Color.parseColor("#00ffffff") );
            tv.setText(msg);
            layout.addView( tv);
            // Top centre with zero offsets, so the toast sits at the top edge of the screen.
            mToast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL , 0, 0);
        }
        mToast.show();

    }

    /**
     * Clearing the static field makes the next constructor call build a new toast, which picks up
     * a new duration.
     */
    public void cancel() {
        if(mToast != null){
            mToast.cancel();
        }
        mToast = null;
    }

}
