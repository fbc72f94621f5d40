/*
 * Holds the demographic part of the PID options as Simple XML reads it. Demo has a lang attribute
 * and up to three child elements, Pi, Pa and Pfa, and each of them maps short XML attribute names
 * to longer field names. Because strict is false, unknown attributes and elements are skipped, and
 * because nothing is required, any part that is absent comes back null. Every value stays a
 * string, including match percentages, age and dates; nothing in this class parses or checks them.
 */
package com.jalvarel.rdservice.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Demographic data (Demo) of the PID options: personal information, address and full address.
 */
@Root(name = "Demo", strict = false)
public class Demo
{
    /**
     * lang belongs to Demo itself, not to any of the three children.
     */
    @Attribute(name = "lang", required = false)
    private String lang;
    /**
     * Null when the options carry no Pi element, so callers must check it before reading personal
     * data; the same holds for pa and pfa.
     */
    @Element(name = "Pi", required = false)
    private Pi pi;
    @Element(name = "Pa", required = false)
    private Pa pa;
    @Element(name = "Pfa", required = false)
    private Pfa pfa;

    public String getLang()
    {
        return lang;
    }

    public Pi getPi()
    {
        return pi;
    }

    public Pa getPa()
    {
        return pa;
    }

    public Pfa getPfa()
    {
        return pfa;
    }

    /**
     * Personal information.
     */
    @Root(name = "Pi", strict = false)
    public static class Pi
    {
        /**
         * Each of Pi, Pa and Pfa reads its own ms attribute into its own matchStrategy field, so
         * the three can differ.
         */
        @Attribute(name = "ms", required = false)
        private String matchStrategy;
        @Attribute(name = "name", required = false)
        private String name;
        /**
         * mv is kept as text, so a value such as 90 arrives as the string "90" and any range check
         * is left to the caller.
         */
        @Attribute(name = "mv", required = false)
        private String matchNamePercentage;
        @Attribute(name = "lname", required = false)
        private String localName;
        @Attribute(name = "lmv", required = false)
        private String matchLocalNamePercentage;
        @Attribute(name = "gender", required = false)
        private String gender;
        @Attribute(name = "dob", required = false)
        private String dob;
        /**
         * Read and returned as raw text like every other attribute here.
         */
        @Attribute(name = "dobt", required = false)
        private String dobt;
        @Attribute(name = "age", required = false)
        private String age;
        @Attribute(name = "phone", required = false)
        private String phone;
        @Attribute(name = "email", required = false)
        private String email;

        public String getMatchStrategy()
        {
            return matchStrategy;
        }

        public String getName()
        {
            return name;
        }

        public String getMatchNamePercentage()
        {
            return matchNamePercentage;
        }

        public String getLocalName()
        {
            return localName;
        }

        public String getMatchLocalNamePercentage()
        {
            return matchLocalNamePercentage;
        }

        public String getGender()
        {
            return gender;
        }

        public String getDob()
        {
            return dob;
        }

        public String getDobt()
        {
            return dobt;
        }

        public String getAge()
        {
            return age;
        }

        public String getPhone()
        {
            return phone;
        }

        public String getEmail()
        {
            return email;
        }
    }

    /**
     * Personal address.
     */
    @Root(name = "Pa", strict = false)
    public static class Pa
    {
        @Attribute(name = "ms", required = false)
        private String matchStrategy;
        @Attribute(name = "co", required = false)
        private String careOf;
        @Attribute(name = "house", required = false)
        private String house;
        @Attribute(name = "street", required = false)
        private String street;
        @Attribute(name = "lm", required = false)
        private String landmark;
        @Attribute(name = "loc", required = false)
        private String locality;
        /**
         * The XML attribute is vtc while the field and getter say city, so anyone matching against
         * the XML must look for vtc.
         */
        @Attribute(name = "vtc", required = false)
        private String city;
        /**
         * po maps to poName.
         */
        @Attribute(name = "po", required = false)
        private String poName;
        @Attribute(name = "subdist", required = false)
        private String subDistrict;
        @Attribute(name = "dist", required = false)
        private String district;
        @Attribute(name = "state", required = false)
        private String state;
        /**
         * pc maps to pinCode and stays text, so leading zeros are kept as sent.
         */
        @Attribute(name = "pc", required = false)
        private String pinCode;
        @Attribute(name = "country", required = false)
        private String country;

        public String getMatchStrategy()
        {
            return matchStrategy;
        }

        public String getCareOf()
        {
            return careOf;
        }

        public String getHouse()
        {
            return house;
        }

        public String getStreet()
        {
            return street;
        }

        public String getLandmark()
        {
            return landmark;
        }

        public String getLocality()
        {
            return locality;
        }

        public String getCity()
        {
            return city;
        }

        public String getPoName()
        {
            return poName;
        }

        public String getSubDistrict()
        {
            return subDistrict;
        }

        public String getDistrict()
        {
            return district;
        }

        public String getState()
        {
            return state;
        }

        public String getPinCode()
        {
            return pinCode;
        }

        public String getCountry()
        {
            return country;
        }
    }

    /**
     * Personal full address.
     */
    @Root(name = "Pfa", strict = false)
    public static class Pfa
    {
        @Attribute(name = "ms", required = false)
        private String matchStrategy;
        /**
         * av maps to address. In Pfa, mv and lmv reuse the attribute names that Pi uses, but here
         * they hold the match values for the address.
         */
        @Attribute(name = "av", required = false)
        private String address;
        @Attribute(name = "mv", required = false)
        private String matchAddressPercentage;
        @Attribute(name = "lav", required = false)
        private String localAddress;
        @Attribute(name = "lmv", required = false)
        private String matchLocalAddressPercentage;

        public String getMatchStrategy()
        {
            return matchStrategy;
        }

        public String getAddress()
        {
            return address;
        }

        public String getMatchAddressPercentage()
        {
            return matchAddressPercentage;
        }

        public String getLocalAddress()
        {
            return localAddress;
        }

        public String getMatchLocalAddressPercentage()
        {
            return matchLocalAddressPercentage;
        }
    }
}
