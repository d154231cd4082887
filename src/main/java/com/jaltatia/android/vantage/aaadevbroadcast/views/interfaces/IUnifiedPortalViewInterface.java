/*
 * Declares two callbacks for the result of joining a meeting: plain success, or an error with an
 * int code.
 */
package com.jaltatia.android.vantage.aaadevbroadcast.views.interfaces;

/**
 * Interface for controlling unifiedPortalView
 */
public interface IUnifiedPortalViewInterface {
    void handleJoinMeetingSuccess();

    void handleJoinMeetingError(int code);
}
