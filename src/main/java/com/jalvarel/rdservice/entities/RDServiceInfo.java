package com.jalvarel.rdservice.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * RD service status and description answered with INFO and CAPTURE (RD_SERVICE_INFO).
 */
@Root(name = "RDService")
public class RDServiceInfo
{
    @Attribute(name = "status")
    private String status;
    @Attribute(name = "info")
    private String info;

    public RDServiceInfo(String status, String info)
    {
        this.status = status;
        this.info = info;
    }
}
