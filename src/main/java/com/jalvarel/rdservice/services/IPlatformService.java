package com.jalvarel.rdservice.services;

/**
 * Service for operating system platform related data.
 *
 */
public interface IPlatformService {

    /**
     * Returns the platform ID number.
     *
     */
    String getId();

    /**
     * Returns the platform/OS name.
     *
     */
    String getName();

    /**
     * Returns the platform/os OS version.
     *
     */
    String getVersion();

    /**
     * Returns the location of the private data folder for the current RDService app.
     *
     */
    String getPrivateDataFolder();

    /**
     * Returns the location of the public data folder for the current RDService app.
     *
     */
    String getPublicDataFolder();

    /**
     * Returns the location of the temp data folder for the current RDService app.
     *
     */
    String getTempFolder();
}
