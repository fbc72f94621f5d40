/*
 * Converts an NBUidaiServiceInfo into a native settings structure for JNA. It turns the
 * environment into its int value and copies platform strings, key folders, flags, SPI pin settings
 * and the license bytes. Built from a null NBUidaiServiceInfo, the structure keeps Java defaults.
 * The Pointer constructor instead reads an existing native block. ByReference copies every field
 * from another instance, so that the result is passed as a pointer.
 */
package com.jalvarel.uidai.jna;

import com.jalvarel.system.jna.NBSizeType;
import com.jalvarel.uidai.NBUidaiServiceInfo;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NBUidaiServiceInfoAData extends Structure {
	public NBUidaiServiceInfoAData() {
		super();
	}
	
	/**
	 * With a null value, every field keeps its default of 0, false or null, and pLicenseData stays
	 * null rather than Pointer.NULL. With a non-null value, getEnvironment() must not return null,
	 * because getValue() is called on its result.
	 */
	public NBUidaiServiceInfoAData(NBUidaiServiceInfo value) {
		this();

		if (value != null) {
			eEnvironment = value.getEnvironment().getValue();
		
			szPlatformId = value.getPlatformId();
			szPlatformName = value.getPlatformName();
			szPlatformVersion = value.getPlatformVersion();
			szDpId = value.getDpId();
			szRdsId = value.getRdsId();
			szRdsVer = value.getRdsVer();
			szPublicKeyFolder = value.getPublicKeyFolder();
			szPrivateKeyFolder = value.getPrivateKeyFolder();
	
			// With no or an empty license, native code sees a null pointer and size 0. Otherwise the bytes go
			// into a Memory buffer held by this field. For example, a 256-byte license gives a
			// 256-byte buffer and stLicenseDataSize 256. The buffer lives only as long as this
			// structure is reachable.
			pLicenseData = Pointer.NULL;
			stLicenseDataSize = new NBSizeType(0L);
			if (value.getLicense() != null && value.getLicense().length > 0) {
				pLicenseData = new Memory(value.getLicense().length);
				pLicenseData.write(0L, value.getLicense(), 0, value.getLicense().length); 
				stLicenseDataSize = new NBSizeType(value.getLicense().length);
			}

			bEnableSafetyNet = value.getEnableSafetyNet();

			// The SPI name and pins are copied whatever bHasSpi holds, so native code receives
			// them even when bHasSpi is false.
			bHasSpi = value.isHasSpi();
			szDeviceSpiName = value.getSpiName();
			iDeviceSpiAwakePin = value.getSpiAwakePin();
			iDeviceSpiResetPin = value.getSpiResetPin();
			iDeviceSpiChipSelectPin = value.getSpiChipSelectPin();
			uiDeviceSpiFlags = value.getSpiFlags();

			bEnableAntilatent = value.getEnableAntilatent();
			bEnableAntispoofing = value.getEnableAntispoofing();
			iAntispoofingThreshold = value.getAntispoofingThreshold();
		}
	}

	/**
	 * Wraps the native memory at p and calls read() to fill the fields. Native string pointers
	 * become Java Strings, and pLicenseData keeps pointing into native memory.
	 */
	public NBUidaiServiceInfoAData(Pointer p) {
		super(p);
		read();
	}

	/**
	 * Sets the native field order that JNA uses for offsets. Each name must match a field below
	 * exactly, and changing the order changes what native code reads at each offset.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList(new String[] { "eEnvironment", "szPlatformId", 
				"szPlatformName", "szPlatformVersion", 
				"szDpId", "szRdsId", 
				"szRdsVer", "szPublicKeyFolder", 
				"szPrivateKeyFolder", "pLicenseData", 
				"stLicenseDataSize", "bEnableSafetyNet", 
				"bHasSpi", 
				"szDeviceSpiName", "iDeviceSpiAwakePin",
				"iDeviceSpiResetPin", "iDeviceSpiChipSelectPin",
				"uiDeviceSpiFlags",
				"bEnableAntilatent", "bEnableAntispoofing",
				"iAntispoofingThreshold"
				});
	}

	public static class ByReference extends NBUidaiServiceInfoAData implements Structure.ByReference {
		public ByReference() {
			// Goes through the NBUidaiServiceInfo constructor with null, so all fields keep their
			// defaults.
			this((NBUidaiServiceInfo)null);
		}
		
		/**
		 * Copies each field one by one. pLicenseData is shared rather than duplicated, so the copy
		 * points at the same license buffer as value. With a null value, the fields keep their
		 * defaults.
		 */
		public ByReference(NBUidaiServiceInfoAData value) {
			super();
			
			if (value != null) {
				eEnvironment = value.eEnvironment; 

				szPlatformId = value.szPlatformId;
				szPlatformName = value.szPlatformName;
				szPlatformVersion = value.szPlatformVersion;
				szDpId = value.szDpId;
				szRdsId = value.szRdsId;
				szRdsVer = value.szRdsVer;
				szPublicKeyFolder = value.szPublicKeyFolder;
				szPrivateKeyFolder = value.szPrivateKeyFolder;
		
				pLicenseData = value.pLicenseData;
				stLicenseDataSize = value.stLicenseDataSize;

				bEnableSafetyNet = value.bEnableSafetyNet;

				bHasSpi = value.bHasSpi;
				szDeviceSpiName = value.szDeviceSpiName;
				iDeviceSpiAwakePin = value.iDeviceSpiAwakePin;
				iDeviceSpiResetPin = value.iDeviceSpiResetPin;
				iDeviceSpiChipSelectPin = value.iDeviceSpiChipSelectPin;
				uiDeviceSpiFlags = value.uiDeviceSpiFlags;
	
				bEnableAntilatent = value.bEnableAntilatent;
				bEnableAntispoofing = value.bEnableAntispoofing;
				iAntispoofingThreshold = value.iAntispoofingThreshold;
			}
		}
		
		public ByReference(NBUidaiServiceInfo value) {
			super(value);
		}
	}
	
	/**
	 * Holds the int returned by getEnvironment().getValue(), not the environment object itself.
	 */
	public int eEnvironment;
	public String szPlatformId;
	public String szPlatformName;
	public String szPlatformVersion;
	public String szDpId;
	public String szRdsId;
	public String szRdsVer;
	public String szPublicKeyFolder;
	public String szPrivateKeyFolder;
	public Pointer pLicenseData;
	public NBSizeType stLicenseDataSize;
	public boolean bEnableSafetyNet;
	public boolean bHasSpi;
	public String szDeviceSpiName;
	public int iDeviceSpiAwakePin;
	public int iDeviceSpiResetPin;
	public int iDeviceSpiChipSelectPin;
	public int uiDeviceSpiFlags;
	public boolean bEnableAntilatent;
	public boolean bEnableAntispoofing;
	public int iAntispoofingThreshold;
}
