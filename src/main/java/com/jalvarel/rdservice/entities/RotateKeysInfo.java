package com.jalvarel.rdservice.entities;

/**
 * Result of a key rotation; the outcome itself arrives as device events.
 */
public class RotateKeysInfo
{
}
