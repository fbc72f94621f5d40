package com.jalvarel.uidai;

/**
 * Personal address (Pa) of the demographic data. Its values go to native code in the
 * order given to the constructor.
 */
public class NBUidaiPersonalAddress
{
    private String[] values;

    public NBUidaiPersonalAddress(String matchStrategy, String careOf, String house, String street, String landmark, String locality, String city, String poName, String subDistrict, String district, String state, String pinCode, String country)
    {
        this.values = new String[] { matchStrategy, careOf, house, street, landmark, locality, city, poName, subDistrict, district, state, pinCode, country };
    }

    public String[] getValues()
    {
        return values;
    }
}
