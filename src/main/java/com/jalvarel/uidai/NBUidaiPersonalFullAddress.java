package com.jalvarel.uidai;

/**
 * Personal full address (Pfa) of the demographic data. Its values go to native code in the
 * order given to the constructor.
 */
public class NBUidaiPersonalFullAddress
{
    private String[] values;

    public NBUidaiPersonalFullAddress(String matchStrategy, String address, String matchAddressPercentage, String localAddress, String matchLocalAddressPercentage)
    {
        this.values = new String[] { matchStrategy, address, matchAddressPercentage, localAddress, matchLocalAddressPercentage };
    }

    public String[] getValues()
    {
        return values;
    }
}
