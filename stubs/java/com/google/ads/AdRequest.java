/* Stand-in for the AdMob SDK: no ad network is reached; the request only keeps what it is given. */
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Empty here. The SDK's enum has codes such as NO_FILL.
	 */
	public enum ErrorCode {
	}

	final List<String> keywords = new ArrayList<String>();
	final List<String> testDevices = new ArrayList<String>();

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}

	public AdRequest addTestDevice(String testDevice) {
		testDevices.add(testDevice);
		return this;
	}

	@Override
	public String toString() {
		return "keywords " + keywords + ", test devices " + testDevices;
	}
}
