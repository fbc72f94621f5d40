/*
 * Implementations answer the SafetyNet check through event.setResponse.
 */
package com.jalvarel.uidai.event;

/**
 * Receives NBUidaiCheckSafetyNetEvent.
 */
public interface NBUidaiCheckSafetyNetListener
{
    void check(NBUidaiCheckSafetyNetEvent event);
}
