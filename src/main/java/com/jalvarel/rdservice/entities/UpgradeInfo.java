package com.jalvarel.rdservice.entities;

/**
 * JSON details of a service upgrade event: the version to install and where to get it.
 */
public class UpgradeInfo
{
    private String upgradeVersion;
    private String downloadUrl;

    public String getUpgradeVersion()
    {
        return upgradeVersion;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }
}
