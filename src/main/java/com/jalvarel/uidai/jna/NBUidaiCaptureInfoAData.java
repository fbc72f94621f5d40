package com.jalvarel.uidai.jna;

import com.jalvarel.uidai.NBUidaiCaptureInfo;
import com.jalvarel.uidai.NBUidaiDemographics;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mirror of the native capture-info struct. Up to ten finger positions are passed; each part
 * of the demographic data is a C array of strings (NULL when the part is absent), held by this
 * structure while it is reachable.
 */
public class NBUidaiCaptureInfoAData extends Structure {
	public NBUidaiCaptureInfoAData() {
		super();
	}

	public NBUidaiCaptureInfoAData(NBUidaiCaptureInfo value) {
		this();

		eEnvironment = value.getEnvironment().getValue();
		szPidVersion = value.getPidVersion();
		iTimeout = value.getTimeout();

		iFingerCount = value.getFingers().length;
		for (int i = 0; i < iFingerCount; i++) {
			aeFingerPositions[i] = value.getFingers()[i].getValue();
		}
		eFingerTemplateFormat = value.getFingerTemplateFormat().getValue();
		iFaceCount = value.getFaceCount();
		eFaceTemplateFormat = value.getFaceTemplateFormat().getValue();
		ePidFormat = value.getPidFormat().getValue();
		szWadh = value.getWadh();
		szOtp = value.getOtp();

		NBUidaiDemographics demographics = value.getDemographics();
		szLang = demographics.getLang();
		aszPi = demographics.getPi() != null ? new StringArray(demographics.getPi().getValues()) : Pointer.NULL;
		aszPa = demographics.getPa() != null ? new StringArray(demographics.getPa().getValues()) : Pointer.NULL;
		aszPfa = demographics.getPfa() != null ? new StringArray(demographics.getPfa().getValues()) : Pointer.NULL;
	}

	/**
	 * Names and order must match the native struct.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList(new String[] { "eEnvironment", "szPidVersion",
				"iTimeout", "iFingerCount",
				"aeFingerPositions", "eFingerTemplateFormat",
				"iFaceCount", "eFaceTemplateFormat",
				"ePidFormat", "szWadh",
				"szOtp", "szLang",
				"aszPi", "aszPa", "aszPfa"
				});
	}

	public static class ByReference extends NBUidaiCaptureInfoAData implements Structure.ByReference {
		public ByReference(NBUidaiCaptureInfo value) {
			super(value);
		}
	}

	public int eEnvironment;
	public String szPidVersion;
	public int iTimeout;
	public int iFingerCount;
	public int[] aeFingerPositions = new int[10];
	public int eFingerTemplateFormat;
	public int iFaceCount;
	public int eFaceTemplateFormat;
	public int ePidFormat;
	public String szWadh;
	public String szOtp;
	public String szLang;
	public Pointer aszPi;
	public Pointer aszPa;
	public Pointer aszPfa;
}
