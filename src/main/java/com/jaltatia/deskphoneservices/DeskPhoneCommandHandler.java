package com.jaltatia.deskphoneservices;

/**
 * The platform's configure, login and logout commands.
 */
interface DeskPhoneCommandHandler {

    void onConfigurationChange();

    void onLogin();

    void onLogout();
}
