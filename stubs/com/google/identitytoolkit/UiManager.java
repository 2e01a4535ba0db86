/*
 * Stand-in for com.google.identitytoolkit.UiManager (Google Identity Toolkit Android client): the
 * sign-in screens an app provides, and the requests it hands back to the client.
 */
package com.google.identitytoolkit;

public interface UiManager {

	void setRequestHandler(RequestHandler requestHandler);

	void showStartSignIn(GitkitUser.UserProfile userProfile);

	void showPasswordSignIn(String email);

	void showPasswordSignUp(String email);

	void showPasswordAccountLinking(String email, IdProvider idProvider);

	void showIdpAccountLinking(String email, IdProvider idProvider, IdProvider existingIdProvider);

	void handleError(ErrorCode errorCode, Object... args);

	void dismiss();

	interface RequestHandler {
		void handle(Request request);
	}

	abstract class Request {
	}

	class StartSignInRequest extends Request {
		private IdProvider idProvider;

		public void setIdProvider(IdProvider idProvider) {
			this.idProvider = idProvider;
		}

		public IdProvider getIdProvider() {
			return idProvider;
		}
	}

	enum ErrorCode {
		UNKNOWN_ERROR
	}
}
