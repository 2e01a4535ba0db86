/*
 * Stand-in for com.google.identitytoolkit.IdToken (Google Identity Toolkit Android client): the
 * signed-in identity and the token string the app hands to its server.
 */
package com.google.identitytoolkit;

public class IdToken {

	private final String tokenString;
	private final String localId;
	private final String email;
	private final String providerId;

	IdToken(String tokenString, String localId, String email, String providerId) {
		this.tokenString = tokenString;
		this.localId = localId;
		this.email = email;
		this.providerId = providerId;
	}

	public String getTokenString() {
		return tokenString;
	}

	public String getLocalId() {
		return localId;
	}

	public String getEmail() {
		return email;
	}

	public String getProviderId() {
		return providerId;
	}
}
