package com.jalvarel.rdservice.entities;

/**
 * Result of a keep-alive; the outcome itself arrives as device events.
 */
public class KeepAliveInfo
{
}
