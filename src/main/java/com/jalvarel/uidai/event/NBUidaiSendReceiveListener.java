/*
 * Implementations perform the request and answer through setReceivePacket.
 */
package com.jalvarel.uidai.event;

/**
 * Receives NBUidaiSendReceiveEvent.
 */
public interface NBUidaiSendReceiveListener
{
    void sendReceive(NBUidaiSendReceiveEvent event);
}
