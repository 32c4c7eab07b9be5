/* Stand-in for the Play billing helper's result: 0 is success. */
package com.talnotor.clonecameraauto.billing;

public class IabResult {

	private int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
