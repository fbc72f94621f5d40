package com.jalvarel.rdservice.entities;

/**
 * Result of a re-initialization: the reset, then the keep-alive that registers again.
 */
public class ReInitInfo
{
    private ResetInfo reset;
    private KeepAliveInfo keepAlive;

    public ReInitInfo(ResetInfo reset, KeepAliveInfo keepAlive)
    {
        this.reset = reset;
        this.keepAlive = keepAlive;
    }
}
