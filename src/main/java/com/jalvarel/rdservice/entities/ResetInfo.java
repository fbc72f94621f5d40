package com.jalvarel.rdservice.entities;

/**
 * Result of a reset; the outcome itself arrives as device events.
 */
public class ResetInfo
{
}
