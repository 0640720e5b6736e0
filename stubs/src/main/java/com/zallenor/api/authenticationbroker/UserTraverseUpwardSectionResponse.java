/*
 * Stand-in for the authentication broker client's answer: the sections the user belongs to.
 */
package com.zallenor.api.authenticationbroker;

import java.util.ArrayList;

public class UserTraverseUpwardSectionResponse {
	private final ArrayList<SectionInfo> sectioninfo;

	public UserTraverseUpwardSectionResponse(ArrayList<SectionInfo> sectioninfo) {
		this.sectioninfo = sectioninfo;
	}

	public ArrayList<SectionInfo> getSectioninfo() {
		return sectioninfo;
	}
}
