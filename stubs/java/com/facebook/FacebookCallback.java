/*
 * Stand-in for the Facebook SDK's FacebookCallback: Facebook login is a sign-in service that
 * cannot be reached here.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
