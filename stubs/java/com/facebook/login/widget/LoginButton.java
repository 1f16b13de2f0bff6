/*
 * Stand-in for the Facebook SDK's LoginButton: Facebook login is a sign-in service that cannot be
 * reached here. A plain Button that asks the host for its login screen (LoginManager) when clicked.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Facebook");
        }
        // Always starts a login, even when a token is current; the SDK's button offers to log out
        // instead.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                if (c instanceof Activity) {
                    LoginManager.getInstance().logInWithReadPermissions((Activity) c, null);
                }
            }
        });
    }
}
