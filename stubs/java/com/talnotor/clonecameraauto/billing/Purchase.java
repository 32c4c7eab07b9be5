/* Stand-in for the Play billing helper's purchase: an owned item, state 0 (purchased). */
package com.talnotor.clonecameraauto.billing;

public class Purchase {

	private String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		// Always 0. The real one parses it.
		return 0;
	}
}
