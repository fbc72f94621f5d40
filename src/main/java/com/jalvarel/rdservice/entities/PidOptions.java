/*
 * Root of the PID options XML: an optional ver attribute plus Opts and Demo children, each of
 * which reads as null when absent; extra content is ignored because strict is false.
 */
package com.jalvarel.rdservice.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * PID options that a calling app sends with the CAPTURE intent.
 */
@Root(name = "PidOptions", strict = false)
public class PidOptions
{
    @Attribute(name = "ver", required = false)
    private String version;
    @Element(name = "Opts", required = false)
    private Opts opts;
    @Element(name = "Demo", required = false)
    private Demo demo;

    public String getVersion()
    {
        return version;
    }

    public Opts getOpts()
    {
        return opts;
    }

    public Demo getDemo()
    {
        return demo;
    }
}
