/*
 * Declares one callback, killCallDialerActivity, which takes no arguments and returns nothing.
 */
package com.jaltatia.android.vantage.aaadevbroadcast.views.interfaces;

public interface FinishCallDialerActivityInterface {

    void killCallDialerActivity();

}
