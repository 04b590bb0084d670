package com.welberex.core.entity;

import java.io.Serializable;

/**
 * Cost and currency of a paid game, both as the server sends them.
 */
public class Price implements Serializable {

	private static final long serialVersionUID = 7415043231904652331L;

	private String cost;
	private String currency;

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Cost and currency joined by a space, e.g. "4.99 USD".
	 */
	@Override
	public String toString() {
		return cost + " " + currency;
	}
}
