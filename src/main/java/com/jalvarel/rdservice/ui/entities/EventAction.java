package com.jalvarel.rdservice.ui.entities;

import java.util.EnumSet;

/**
 * Type of UI action.
 */
public enum EventAction
{
    /**
     * No action.
     */
    NONE(0),
    /**
     * Display service status.
     */
    STATUS(100),
    /**
     * Display device info.
     */
    DEVICE_INFO(101),
    /**
     * Start fingerprint capture.
     */
    CAPTURE(102),
    /**
     * Start fingerprint preview.
     */
    PREVIEW(103),
    /**
     * Show message.
     */
    SHOW_INFO(104),
    /**
     * Show upgrade screen.
     */
    UPGRADE(105),
    /**
     * Show uninstall screen.
     */
    UNINSTALL(106),
    /**
     * Face has been captured.
     */
    CAPTURED_FACE(107),
    /**
     * Request service status.
     */
    REQUEST_STATUS(200),
    /**
     * Request device info.
     */
    REQUEST_DEVICE_INFO(201),
    /**
     * Request capture.
     */
    REQUEST_CAPTURE(202),
    /**
     * Request keep alive from service.
     */
    REQUEST_KEEP_ALIVE(203),
    /**
     * Request re-registration from service.
     */
    REQUEST_RE_REGISTER(204),
    /**
     * Request key rotation from service.
     */
    REQUEST_ROTATE_KEYS(205),
    /**
     * Request service restart from service.
     */
    REQUEST_SERVICE_RESTART(206),
    /**
     * Request face capture from service.
     */
    REQUEST_CAPTURE_FACE(207);
    
    /**
     * Codes must stay unique, because get returns the first constant whose code matches. The
     * 100-107 codes are UI displays and notifications, and the 200-207 codes are requests to the
     * service.
     */
    private int value;
    
    private EventAction(int value)
    {
        this.value = value;
    }
    
    /**
     * Scans every constant on each call. Unknown codes throw IllegalArgumentException rather than
     * returning null or NONE. For example, get(203) gives REQUEST_KEEP_ALIVE and get(108) throws.
     */
    public static final EventAction get(int value)
    {
        for (EventAction v : EnumSet.allOf(EventAction.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }
        
        throw new IllegalArgumentException("value is an unknown EventAction value");
    }

    public final int getValue()
    {
        return this.value;
    }
}
