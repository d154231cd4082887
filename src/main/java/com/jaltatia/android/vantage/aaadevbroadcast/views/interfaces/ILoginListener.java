/*
 * Declares one callback that receives a username and an IP string.
 */
package com.jaltatia.android.vantage.aaadevbroadcast.views.interfaces;

public interface ILoginListener {
    void onSuccessfulLogin(String username, String ip);
}
