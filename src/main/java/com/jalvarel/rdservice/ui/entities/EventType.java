package com.jalvarel.rdservice.ui.entities;

import java.util.EnumSet;

/**
 * Specifies type of UI event.
 */
public enum EventType
{
    /**
     * No event type. Used for action-only events.
     */
    NONE(0),
    /**
     * Event is informative.
     */
    INFORMATION(1),
    /**
     * Event is a warning.
     */
    WARNING(2),
    /**
     * Event is an error.
     */
    ERROR(3);
    
    private int value;
    
    private EventType(int value)
    {
        this.value = value;
    }
    
    /**
     * Maps a numeric code back to its constant, e.g. 2 gives WARNING. Any code outside 0-3 throws
     * IllegalArgumentException.
     */
    public static final EventType get(int value)
    {
        for (EventType v : EnumSet.allOf(EventType.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }
        
        throw new IllegalArgumentException("value is an unknown EventType value");
    }

    public final int getValue()
    {
        return this.value;
    }
}
