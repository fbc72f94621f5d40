package com.jalvarel.rdservice.entities;

/**
 * JSON details of a device event: the device's serial number and, for errors, what failed.
 */
public class DeviceEvent
{
    private String serialNumber;
    private String error;

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getError()
    {
        return error;
    }
}
