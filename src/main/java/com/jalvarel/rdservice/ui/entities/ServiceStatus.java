/*
 * Holds one snapshot of service and device status for the UI. It is filled either by the
 * all-arguments constructor or by Simple XML deserialization. Because of @Default(required =
 * false), any element missing from the XML leaves its field at the Java default.
 */
package com.jalvarel.rdservice.ui.entities;

import org.simpleframework.xml.Default;

/**
 * Service status POJO.
 */
@Default(required = false)
public class ServiceStatus
{
    private String status;
    private boolean hasDevice;
    private String deviceStatus;
    private String deviceModel;
    private String deviceSerialNumber;
    private String deviceCode;
    private String[] events;
    
    /**
     * Gives the XML deserializer an instance to fill. Left unfilled, every string and the events
     * array stay null and hasDevice stays false.
     */
    public ServiceStatus()
    {
        
    }
    public ServiceStatus(String status, boolean hasDevice, String deviceStatus, String deviceModel, String deviceSerialNumber, String deviceCode, String[] events)
    {
        this.status = status;
        this.hasDevice = hasDevice;
        this.deviceStatus = deviceStatus;
        this.deviceModel = deviceModel;
        this.deviceSerialNumber = deviceSerialNumber;
        this.deviceCode = deviceCode;
        this.events = events;
    }
    
    public String getStatus()
    {
        return status;
    }
    public boolean isHasDevice()
    {
        return hasDevice;
    }
    public String getDeviceModel()
    {
        return deviceModel;
    }
    public String getDeviceSerialNumber()
    {
        return deviceSerialNumber;
    }
    public String getDeviceCode()
    {
        return deviceCode;
    }
    public String getDeviceStatus()
    {
        return deviceStatus;
    }
    /**
     * Returns the stored array itself, so changes made by a caller show in this object.
     */
    public String[] getEvents()
    {
        return events;
    }
}
