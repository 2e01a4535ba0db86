/*
 * Stand-in for com.google.identitytoolkit.IdProvider (Google Identity Toolkit Android client, not
 * served by any registry).
 */
package com.google.identitytoolkit;

public enum IdProvider {
	GOOGLE("google.com"),
	FACEBOOK("facebook.com");

	private final String providerId;

	IdProvider(String providerId) {
		this.providerId = providerId;
	}

	public String getProviderId() {
		return providerId;
	}
}
