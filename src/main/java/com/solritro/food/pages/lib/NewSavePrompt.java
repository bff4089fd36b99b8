/*
 * Shows a full-screen, focusable popup with a message and a confirm button, sharing one window and
 * one registered prompt through static fields. The constructor builds the window only while no
 * prompt is registered, then registers itself. The setters and show return that registered prompt,
 * so calls chain onto it. When the window is built, its background box is moved down by the status
 * bar height. Confirming runs the caller's listener and then dismisses, and dismissing clears the
 * registration so that a later constructor builds a new window.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.ScreenSize;
import com.solritro.food.pages.R;

public class NewSavePrompt {
    private static PopupWindow mWindow = null;
    private static RelativeLayout mView;
    private Context mContext;
    private View mParentViwe;
    private static NewSavePrompt mPrompt;

    /**
     * When a prompt is already registered, this instance stores no context or parent view and
     * builds nothing; its chained calls return the registered prompt.
     */
    public NewSavePrompt(Context context, View pView) {
        if (mPrompt == null) {
            mContext = context;
            mParentViwe = pView;
            createWinsow();
            mPrompt = this;
        }

    }

    public NewSavePrompt setText(String pText) {
        TextView vMessage = (TextView) mView.findViewById(R.id.newSavePrompt_mesg);
        vMessage.setText( pText );
        return mPrompt;
    }


    private void createWinsow() {
        mView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.new_save_prompt, null);
        // The final true makes the popup focusable, and MATCH_PARENT in both directions lets its
        // translucent background cover the whole screen.
        mWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mWindow.setAnimationStyle(R.style.PopupAnimation);
        mWindow.setBackgroundDrawable(new ColorDrawable(0x7a000000));
        mWindow.setOutsideTouchable(false);
        mWindow.setClippingEnabled(true);
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only the registered prompt clears the registration, so an older window being
                // dismissed cannot unregister a newer prompt.
                if (mPrompt == NewSavePrompt.this)
                    mPrompt = null;
            }
        });

        RelativeLayout bg = ((RelativeLayout) mView.findViewById( R.id.newSavePrompt_background ));

        ViewGroup.LayoutParams lps = bg.getLayoutParams();
        // The new RelativeLayout params copy only the size; the margins are read from the original
        // params so they can be rebuilt below.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( lps );
        ViewGroup.MarginLayoutParams lpp = (ViewGroup.MarginLayoutParams) bg.getLayoutParams();
        Rect rc = new Rect();
        ((Activity) mContext).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rc);
        int screenHeight = ScreenSize.getHeightPx(mContext);
        // The top of the visible frame counts as status bar. For example, a frame that starts at
        // 75 px gives 75.
        int statusbarHeight = rc.top;

        int pointerTop = lpp.topMargin;
        int pointerRight = lpp.rightMargin;
        // The top margin grows by the status bar height, while the right margin is kept and the
        // box is aligned to the parent's right edge. For example, a 20 px top margin with a 75 px
        // status bar gives 95.
        lp.setMargins(0, pointerTop + statusbarHeight, pointerRight, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        bg.setLayoutParams(lp);

    }

    public NewSavePrompt setSureButton(String title, final android.view.View.OnClickListener listener) {
        Button vSure = (Button) mView.findViewById(R.id.newSavePrompt_confirm);
        vSure.setText(title);
        vSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener receives a null view, not the button.
                if (listener != null)
                    listener.onClick(null);
                dismiss();
            }
        });
        vSure.setVisibility(View.VISIBLE);
        return mPrompt;
    }


    public NewSavePrompt show() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard first, and only when a view holds focus, so that it does not
        // cover the popup.
        if (((Activity) mContext).getCurrentFocus() != null) {
            if (inputMethodManager.isActive())
                inputMethodManager.hideSoftInputFromWindow( ((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Shown at the parent view's window top-left with no offset; the full-screen size makes it
        // cover the screen.
        mWindow.showAtLocation(mParentViwe, Gravity.TOP | Gravity.LEFT , 0, 0);
        return mPrompt;

    }

    public void dismiss() {
        if (mWindow !=null){
            // The registration is cleared before dismiss, so the dismiss listener finds no match
            // and leaves it null. mWindow keeps its reference.
            mPrompt =null;
            mWindow.dismiss();
        }
    }


}
