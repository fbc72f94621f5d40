package com.jalvarel.rdservice.misc;

import java.util.Date;

public interface ITimeServer {
    /**
     * Returns the time obtained by the time server/service.
     *
     * If the time server fails for any reason, will return the local time.
     *
     */
    Date getTime();
}
