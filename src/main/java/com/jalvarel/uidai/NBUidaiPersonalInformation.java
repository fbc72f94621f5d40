package com.jalvarel.uidai;

/**
 * Personal information (Pi) of the demographic data. Its values go to native code in the
 * order given to the constructor.
 */
public class NBUidaiPersonalInformation
{
    private String[] values;

    public NBUidaiPersonalInformation(String matchStrategy, String name, String matchNamePercentage, String localName, String matchLocalNamePercentage, String gender, String dob, String dobt, String age, String phone, String email)
    {
        this.values = new String[] { matchStrategy, name, matchNamePercentage, localName, matchLocalNamePercentage, gender, dob, dobt, age, phone, email };
    }

    public String[] getValues()
    {
        return values;
    }
}
