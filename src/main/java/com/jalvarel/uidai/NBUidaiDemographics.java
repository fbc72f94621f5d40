/*
 * Holds the language and the three parts of the demographic data for a capture.
 * NBUidaiCaptureInfoAData reads them through the getters and passes any part that is null to
 * native code as a NULL array.
 */
package com.jalvarel.uidai;

/**
 * Demographic data (Demo) that goes into the PID block.
 */
public class NBUidaiDemographics
{
    private String lang;
    private NBUidaiPersonalInformation pi;
    private NBUidaiPersonalAddress pa;
    private NBUidaiPersonalFullAddress pfa;

    public NBUidaiDemographics(String lang, NBUidaiPersonalInformation pi, NBUidaiPersonalAddress pa, NBUidaiPersonalFullAddress pfa)
    {
        this.lang = lang;
        this.pi = pi;
        this.pa = pa;
        this.pfa = pfa;
    }

    public String getLang()
    {
        return lang;
    }

    public NBUidaiPersonalInformation getPi()
    {
        return pi;
    }

    public NBUidaiPersonalAddress getPa()
    {
        return pa;
    }

    public NBUidaiPersonalFullAddress getPfa()
    {
        return pfa;
    }
}
