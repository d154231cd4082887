/*
 * Forwards telecom UI events to the client Call: accept, end, hold, unhold and mute, each
 * returning early when the call is null. Hold and unhold check the call state first and log their
 * asynchronous result through a completion handler. A mute change is sent only when it differs
 * from the call's current mute state, and a mute failure is logged with a reason built by
 * getCallExceptionReason. Audio route changes are only logged.
 */
package com.jaltatia.deskphoneservices.telecomService;

import android.telecom.CallAudioState;
import android.text.TextUtils;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.deskphoneservices.Log;

class TelecomServiceEventListenerDefaultImpl implements TelecomServiceEventListener {
  private static final String TAG = TelecomServiceEventListenerDefaultImpl.class.getSimpleName();

  @Override
  public void onAcceptButtonClick(final Call call, AudioDevice device) {
    Log.i(TAG + ":onAcceptButtonClick for " + (call == null ? "null" : call.getCallId()));
    if (call == null) {
      return;
    }
    call.accept();
  }

  @Override
  public void onEndButtonClick(final Call call) {
    Log.i(TAG + ":onEndButtonClick for " + (call == null ? "null" : call.getCallId()));
    if (call == null) {
      return;
    }
    call.end();
  }

  @Override
  public void onHoldButtonClick(final Call call) {
    Log.i(TAG + ":onHoldButtonClick for " + (call == null ? "null" : call.getCallId()));
    if (call == null) {
      return;
    }
    // Hold is requested only from ESTABLISHED; any other state, such as a call that is already
    // HELD, is logged and ignored so that no hold request is sent.
    if (call.getState() != CallState.ESTABLISHED) {
      Log.d(TAG + "Cann't hold call: state is " + call.getState());
      return;
    }
    call.hold(new CallCompletionHandler() {
      public void onSuccess() {
        Log.d(TAG + ":onHold:onSuccess");
      }

      public void onError(CallException errorInfo) {
        Log.e(TAG + ":onHold:onError" + errorInfo);
      }
    });
  }

  @Override
  public void onUnholdButtonClick(final Call call) {
    Log.i(TAG + ":onUnholdButtonClick for " + (call == null ? "null" : call.getCallId()));
    if (call == null) {
      return;
    }
    // Unhold is requested only from HELD, mirroring the hold check; an ESTABLISHED call is left
    // unchanged.
    if (call.getState() != CallState.HELD) {
      Log.d(TAG + "Cann't unhold call: state is " + call.getState());
      return;
    }
    call.unhold(new CallCompletionHandler() {
      public void onSuccess() {
        Log.d(TAG + ":onUnhold:onSuccess");
      }

      public void onError(CallException errorInfo) {
        Log.e(TAG + ":onUnhold:onError" + errorInfo);
      }
    });
  }

  @Override
  public void onCallAudioRouteChanged(final Call call, CallAudioState callAudioState) {
    Log.i(TAG + ":onCallAudioRouteChanged for " + (call == null ? "null" : call.getCallId()));
  }

  @Override
  public void onCallTelecomMuteStateChanged(final Call call, final boolean newMuteState) {
    Log.d(TAG + ":onCallTelecomMuteStateChanged: called. newMuteState=" + newMuteState);
    if (call == null) {
      return;
    }
    // Skipping a request that matches the current state avoids a redundant muteAudio call; for
    // example, telecom reporting mute=true for an already muted call does nothing.
    if (newMuteState == call.isAudioMuted()) {
      return;
    }
    call.muteAudio(newMuteState, new CallCompletionHandler() {
      public void onSuccess() {
        Log.d(TAG + ":audio mute done successfully for call " + call.getCallId() + " mute=" + newMuteState);
      }

      public void onError(final CallException errorInfo) {
        Log.e(TAG + ":Error muting audio. Reason=" + getCallExceptionReason(errorInfo));
      }
    });
  }

  /**
   * Helper method that returns CallExceptionErrorInfo as a string.
   *
   * @param errorInfo {@link com.jaltatia.clientservices.call.CallCompletionHandler} 's error argument.
   * @return String info about given callExceptionErrorInfo.
   */
  private static String getCallExceptionReason(CallException errorInfo) {
    // Builds a single space-separated line from the error, then the message, protocol code and
    // protocol reason, each added only when present; for example, an error with an empty message
    // and code 0 yields just the error text.
    StringBuilder sb = new StringBuilder(128);
    sb.append(errorInfo.getError());
    String msg = errorInfo.getMessage();
    if (!TextUtils.isEmpty(msg)) {
      sb.append(' ').append(msg);
    }

    int errorCode = errorInfo.getProtocolErrorCode();
    // Zero or negative protocol codes are treated as absent and left out of the text.
    if (errorCode > 0) {
      sb.append(' ').append(errorCode);
    }

    String reason = errorInfo.getProtocolErrorReason();
    if (!TextUtils.isEmpty(reason)) {
      sb.append(' ').append(reason);
    }

    return sb.toString();
  }
}
