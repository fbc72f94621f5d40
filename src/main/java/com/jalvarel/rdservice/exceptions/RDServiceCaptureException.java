package com.jalvarel.rdservice.exceptions;

import com.jalvarel.rdservice.entities.PidData;

/**
 * A capture that failed with a UIDAI error code, answered as PID data that carries the code.
 */
public class RDServiceCaptureException extends RuntimeException
{
    private int errorCode;

    public RDServiceCaptureException(int errorCode)
    {
        this(errorCode, "Capture failed with error " + errorCode);
    }

    public RDServiceCaptureException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public RDServiceCaptureException(int errorCode, Throwable cause)
    {
        super(cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public PidData getPidData()
    {
        return new PidData(errorCode);
    }
}
