// Stands in for the SIP stack: pjsua's opaque SIP header pointer type (no native pointer here).
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_hdr {
	private long swigCPtr;

	protected SWIGTYPE_p_pjsip_hdr() {
		swigCPtr = 0;
	}

	/**
	 * Unlike the SWIG-generated class, no constructor here takes a native pointer, so this gives 0
	 * for any instance.
	 */
	public static long getCPtr(SWIGTYPE_p_pjsip_hdr obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}
