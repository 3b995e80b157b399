package com.velvovan.dcgt.storage.dcprofile;

/** The profile of the whole game (settings, login bonus, stats), shared by every player profile. */
public class DCSystemProfile extends DCProfile {
	public DCSystemProfile() {
		super("System", -1);
	}
}
