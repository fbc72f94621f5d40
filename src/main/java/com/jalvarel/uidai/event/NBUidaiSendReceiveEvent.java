package com.jalvarel.uidai.event;

import com.jalvarel.uidai.NBUidaiReceivePacket;
import com.jalvarel.uidai.NBUidaiSendPacket;

/**
 * A request of the native library to the management server; the listener sets the reply.
 */
public class NBUidaiSendReceiveEvent
{
    private NBUidaiSendPacket sendPacket;
    private NBUidaiReceivePacket receivePacket;

    public NBUidaiSendReceiveEvent(NBUidaiSendPacket sendPacket)
    {
        this.sendPacket = sendPacket;
    }

    public NBUidaiSendPacket getSendPacket()
    {
        return sendPacket;
    }

    public NBUidaiReceivePacket getReceivePacket()
    {
        return receivePacket;
    }

    public void setReceivePacket(NBUidaiReceivePacket receivePacket)
    {
        this.receivePacket = receivePacket;
    }
}
