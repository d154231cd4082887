/*
 * Declares paired key-down and key-up callbacks, each given a HardButtonType.
 */
package com.jaltatia.android.vantage.aaadevbroadcast.views.interfaces;

import com.jaltatia.deskphoneservices.HardButtonType;

public interface IHardButtonListener {

    void onKeyDown(HardButtonType type);
    void onKeyUp(HardButtonType type);

}
