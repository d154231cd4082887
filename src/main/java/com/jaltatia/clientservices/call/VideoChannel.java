package com.jaltatia.clientservices.call;

/**
 * A video channel of a call.
 */
public interface VideoChannel {

    /**
     * Both directions are MediaDirection values, so either SEND_RECEIVE or RECEIVE_ONLY.
     */
    MediaDirection getRequestedDirection();

    MediaDirection getNegotiatedDirection();
}
