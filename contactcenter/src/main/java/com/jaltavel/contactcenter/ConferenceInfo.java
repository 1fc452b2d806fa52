/*
 * Mutable holder for one conference id; Config keeps a single shared instance of it.
 */
package com.jaltavel.contactcenter;

public class ConferenceInfo {
	
	private String conferenceId;

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

}
