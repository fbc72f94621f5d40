/*
 * Mirrors a native structure made of six pairs, each a procedure field followed by an NBSizeType
 * value, so that JNA can pass it to native code. Fields are filled by the twelve-argument
 * constructor, or read back from existing native memory by the Pointer constructor. getFieldOrder
 * fixes the memory layout. The ByReference subclass marks the structure to be passed as a pointer,
 * and it can be built from another instance by copying that instance's field references.
 */
package com.jalvarel.uidai.jna;

import com.jalvarel.system.jna.NBSizeType;
import com.jalvarel.uidai.NBUidai;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NBUidaiServiceCallbackInfoAData extends Structure {
	public NBUidaiServiceCallbackInfoAData() {
		super();
	}
	
	/**
	 * Assigns each argument to its matching field, pair by pair in getFieldOrder order, and stores
	 * null arguments as they are.
	 */
	public NBUidaiServiceCallbackInfoAData(
		NBUidai.NBUidaiLogProcA LogProc, NBSizeType LogProcParam,
		NBUidai.NBUidaiEventProcA EventProc, NBSizeType EventProcParam,
		NBUidai.NBUidaiSendReceiveProcA SendReceiveProc, NBSizeType SendReceiveProcParam,
		NBUidai.NBUidaiPreviewProcA PreviewProc, NBSizeType PreviewProcParam,
		NBUidai.NBUidaiCheckSafetyNetProcA CheckSafetyNetProc, NBSizeType CheckSafetyNetParam,
		NBUidai.NBUidaiCaptureFaceProcA FaceCaptureProc, NBSizeType FaceCaptureProcParam) {
			super();

			pLogProc = LogProc;
			pLogProcParam = LogProcParam;
			pEventProc = EventProc;
			pEventProcParam = EventProcParam;
			pSendReceiveProc = SendReceiveProc;
			pSendReceiveProcParam = SendReceiveProcParam;
			pPreviewProc = PreviewProc;
			pPreviewProcParam = PreviewProcParam;
			pCheckSafetyNetProc = CheckSafetyNetProc;
			pCheckSafetyNetParam = CheckSafetyNetParam;
			pCaptureFaceProc = FaceCaptureProc;
			pCaptureFaceProcParam = FaceCaptureProcParam;
	}

	/**
	 * Uses the native memory at p rather than new memory, and read() at once fills the Java fields
	 * from it. p must therefore point to a block laid out as getFieldOrder describes.
	 */
	public NBUidaiServiceCallbackInfoAData(Pointer p) {
		super(p);
		read();
	}

	/**
	 * JNA places fields in this list's order, not in declaration order. Each string must match a
	 * public field name exactly, including pCheckSafetyNetParam, which has no "Proc". Reordering
	 * the list shifts the offsets that native code reads.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList(new String[] { "pLogProc", "pLogProcParam", 
				"pEventProc", "pEventProcParam", 
				"pSendReceiveProc", "pSendReceiveProcParam",
				"pPreviewProc", "pPreviewProcParam",
				"pCheckSafetyNetProc", "pCheckSafetyNetParam",
				"pCaptureFaceProc", "pCaptureFaceProcParam"});
	}

	public static class ByReference extends NBUidaiServiceCallbackInfoAData implements Structure.ByReference {
		public ByReference() {
			super();
		}

		/**
		 * Copies value's field references, not its native memory, so both structures share the
		 * same procedure objects. value must not be null because its fields are read directly.
		 */
		public ByReference(NBUidaiServiceCallbackInfoAData value) {
			super(value.pLogProc, value.pLogProcParam, 
			value.pEventProc, value.pEventProcParam, 
			value.pSendReceiveProc, value.pSendReceiveProcParam, 
			value.pPreviewProc, value.pPreviewProcParam, 
			value.pCheckSafetyNetProc, value.pCheckSafetyNetParam, 
			value.pCaptureFaceProc, value.pCaptureFaceProcParam);
		}

		public ByReference(
			NBUidai.NBUidaiLogProcA LogProc, NBSizeType LogProcParam,
			NBUidai.NBUidaiEventProcA EventProc, NBSizeType EventProcParam,
			NBUidai.NBUidaiSendReceiveProcA SendReceiveProc, NBSizeType SendReceiveProcParam,
			NBUidai.NBUidaiPreviewProcA PreviewProc, NBSizeType PreviewProcParam,
			NBUidai.NBUidaiCheckSafetyNetProcA CheckSafetyNetProc, NBSizeType CheckSafetyNetParam,
			NBUidai.NBUidaiCaptureFaceProcA FaceCaptureProc, NBSizeType FaceCaptureProcParam) {
			super(LogProc, LogProcParam, 
			EventProc, EventProcParam, 
			SendReceiveProc, SendReceiveProcParam, 
			PreviewProc, PreviewProcParam, 
			CheckSafetyNetProc, CheckSafetyNetParam, 
			FaceCaptureProc, FaceCaptureProcParam);
		}
	}
	
	public NBUidai.NBUidaiLogProcA pLogProc;
	public NBSizeType pLogProcParam;
	public NBUidai.NBUidaiEventProcA pEventProc;
	public NBSizeType pEventProcParam;
	public NBUidai.NBUidaiSendReceiveProcA pSendReceiveProc;
	public NBSizeType pSendReceiveProcParam;
	public NBUidai.NBUidaiPreviewProcA pPreviewProc;
	public NBSizeType pPreviewProcParam;
	public NBUidai.NBUidaiCheckSafetyNetProcA pCheckSafetyNetProc;
	public NBSizeType pCheckSafetyNetParam;
	public NBUidai.NBUidaiCaptureFaceProcA pCaptureFaceProc;
	public NBSizeType pCaptureFaceProcParam;
}
