package com.jalvarel.rdservice.services;

import com.jalvarel.rdservice.entities.DeviceInfo;
import com.jalvarel.rdservice.entities.KeepAliveInfo;
import com.jalvarel.rdservice.entities.PidData;
import com.jalvarel.rdservice.entities.ReInitInfo;
import com.jalvarel.rdservice.entities.ResetInfo;
import com.jalvarel.rdservice.entities.RotateKeysInfo;
import com.jalvarel.uidai.NBUidaiStatus;
import com.jalvarel.uidai.event.NBUidaiCaptureFaceListener;
import com.jalvarel.uidai.event.NBUidaiEventListener;
import com.jalvarel.uidai.event.NBUidaiPreviewListener;

/**
 * Service providing the RDService operations.
 *
 */
public interface IRDService {
    /**
     * Perform an initialize operation.
     *
     */
    void initialize();

    /**
     * Perform a terminate operation.
     *
     */
    void terminate();

    /**
     * Perform a reset operation.
     *
     */
    ResetInfo reset();

    /**
     * Perform a rotate keys operation.
     *
     */
    RotateKeysInfo rotateKeys();

    /**
     * Perform a re-initialize operation.
     *
     */
    ReInitInfo reInitialize();

    /**
     * Retrieve the connected device's information.
     *
     */
    DeviceInfo getDeviceInfo();

    /**
     * Perform a keep alive operation.
     *
     */
    KeepAliveInfo keepAlive();

    /**
     * Retrieve the current status of the RDService.
     *
     */
    NBUidaiStatus getStatus();

    /**
     * Perform a capture operation.
     *
     * @param pidOptions
     *            The Pid Options string
     */
    PidData capture(String pidOptions);

    /**
     * Subscribe to receive notifications about a particular event
     *
     * @param listener
     *            The listener object.
     */
    void subscribe(NBUidaiEventListener listener);

    /**
     * Subscribe to receive notifications about a face capture event
     *
     * @param listener
     *            The listener object.
     */
    void subscribe(NBUidaiCaptureFaceListener listener);

    /**
     * Subscribe to receive notifications about a preview event
     *
     * @param listener
     *            The listener object.
     */
    void subscribe(NBUidaiPreviewListener listener);
}
