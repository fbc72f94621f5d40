/*
 * Maps the additional_info element to a list of Param entries, each a name/value pair of
 * attributes.
 */
package com.jalvarel.rdservice.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Name/value parameters of the device information, such as serialNo.
 */
@Root(name = "additional_info", strict = false)
public class AdditionalInfo
{
    /**
     * inline means the Param elements sit directly inside additional_info with no wrapper element;
     * when none are present the list stays null.
     */
    @ElementList(entry = "Param", inline = true, required = false)
    private List<Param> parameters;

    public List<Param> getParameters()
    {
        return parameters;
    }

    @Root(name = "Param", strict = false)
    public static class Param
    {
        @Attribute(name = "name", required = false)
        private String name;
        @Attribute(name = "value", required = false)
        private String value;

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }
    }
}
