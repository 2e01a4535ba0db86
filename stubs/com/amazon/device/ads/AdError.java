/*
 * Stand-in for com.amazon.device.ads.AdError (Amazon Mobile Ads SDK).
 */
package com.amazon.device.ads;

public final class AdError {

	/**
	 * This stub has only NO_FILL; the SDK's ErrorCode also has other codes, such as NETWORK_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}

	private final ErrorCode code;
	private final String message;

	AdError(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
