package com.jaltatia.clientservices.unifiedportal;

/**
 * Possible errors returned in unified portal requests response
 */
public enum UnifiedPortalError {
    /** An unknown error occurred */
    FAILED,

    /** Error was returned from a send operation */
    SEND_ERROR,

    /** Request Timeout */
    TIMEOUT,

    /** Indicates an authentication failure */
    AUTHENTICATION_FAILURE,

    /** Indicates a certificate error */
    CERTIFICATE_ERROR,

    /** This entity is unable to provide a certificate */
    IDENTITY_NO_CERTIFICATE,

    /** Indicates a bad certificate */
    IDENTITY_BAD_CERTIFICATE,

    /** Indicates an unsupported certificate type was received */
    IDENTITY_UNSUPPORTED_CERTIFICATE,

    /** Indicates a revoked certificate was received */
    IDENTITY_REVOKED_CERTIFICATE,

    /** Indicates an expired certificate has been received */
    IDENTITY_EXPIRED_CERTIFICATE,

    /** Indicates an invalid identity certificate has been received */
    INVALID_IDENTITY_CERTIFICATE,

    /** Indicates a certificate from unknown CA (certificate authority)
     * has been presented */
    IDENTITY_UNKNOWN_CA,

    /** Indicates we received a network error when trying to set up a secure connection */
    SECURE_CONNECTION_ERROR,

    /** Server error */
    SERVER_ERROR,

    /** Not valid parameter */
    INVALID_PARAMETER,

    /** Not authorized */
    NOT_AUTHORIZED,

    /** The correct conference cannot be started, already other conference started */
    WRONG_CURRENT_CONFERENCE,

    /** A non virtual meeting room was supplied and initiate non virtual room meeting is disallowed */
    INITIATE_NON_VIRTUAL_ROOM_MEETING_DISALLOWED,

    /**
     * Incorrect input error
     * <p>
     * The request cannot be made with the current input data (e.g. incorrect user name)
     */
    INCORRECT_INPUT,

    /**
     * Locked Conference error.
     * <p>
     * The request cannot be made with the current state of the conference (e.g. locked conference on second call join).
     */
    LOCKED_CONFERENCE,

    /**
     * The user is not authorized and guest access is denied
     */
    GUEST_ACCESS_DENIED,

    /**
     * Some supplied parameter did not pass validation
     */
    VALIDATION_FAILED,

    /**
     * User must enter a one time PIN to access the given meeting
     */
    ONE_TIME_PIN_REQUIRED,

    /**
     * An incorrect one-time PIN has been entered for the meeting
     */
    FORBIDDEN_ONE_TIME_PIN_REQUIRED,

    /**
     * Web Collaboration functionality is disabled
     */
    WEB_COLLABORATION_DISABLED,

    /**
     * Not supported
     * <p>
     * Some functionality is not supported in unified portal.
     */
    NOT_SUPPORTED,

    /**
     * The iView is not connected to Unified Portal
     */
    IVIEW_NOT_CONNECTED,

    /**
     * Virtual Room  is not found in the conference
     */
    VIRTUAL_ROOM_NOT_FOUND,

    /**
     * Tenant does not exist
     */
    TENANT_DOES_NOT_EXIST,

    /**
     * Proxy Connection error
     */
    PROXY_CONNECTION_ERROR,

    /**
     * Proxy Authentication error
     */
    PROXY_AUTHENTICATION_ERROR,

    /**
     * Virtual Room does not allow instant meeting
     */
    VIRTUAL_ROOM_DOES_NOT_ALLOW_INSTANT_MEETING,

    /**
     * Virtual Room is disabled in Unified Portal
     */
    VIRTUAL_ROOM_DISABLED,

    /**
     * The error code sent from the server does not properly map to any known error
     */
    UNDEFINED
}
