/*
 * Carries one UI event as a type, an action and two message strings, all fixed at construction
 * because there are no setters.
 */
package com.jalvarel.rdservice.ui.entities;

/**
 * Represents a UI action that should be performed.
 */
public class Event
{
    private EventType type;
    private EventAction action;
    private String message;
    private String additionalMessage;

    public Event()
    {
        this(EventType.NONE, EventAction.NONE);
    }

    public Event(EventType type, EventAction action)
    {
        this(type, action, "");
    }

    public Event(EventType type, EventAction action, String message)
    {
        // The additional message defaults to null rather than an empty string, so users of
        // getAdditionalMessage must allow for null, while the two shorter constructors give an
        // empty message.
        this(type, action, message, null);
    }

    public Event(EventType type, EventAction action, String message, String additionalMessage)
    {
        this.type = type;
        this.action = action;
        this.message = message;
        this.additionalMessage = additionalMessage;
    }

    public EventType getType()
    {
        return type;
    }

    public EventAction getAction()
    {
        return action;
    }

    public String getMessage()
    {
        return message;
    }

    public String getAdditionalMessage()
    {
        return additionalMessage;
    }
}
