/*
 * Stand-in for com.google.identitytoolkit.GitkitUser (Google Identity Toolkit Android client).
 */
package com.google.identitytoolkit;

public class GitkitUser {

	private final String displayName;

	GitkitUser(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The profile of a user who signed in before. The stand-in remembers none and passes null.
	 */
	public static class UserProfile {
	}
}
