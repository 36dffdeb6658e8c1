/*
 * Lists payment methods, each with a numeric id and a display name, and looks them up by id.
 */
package com.daltezo.org.objects;

public enum PaymentType {
	NULL(-1, ""), CASH_ON_DELIVERY(0, "Nachnahme"), PREPAYMENT(1, "Bar"), CHEQUE(2, "Scheck"), INVOICING(3,
			"Rechnung"), BANK(4, "Bankeinzug"), CREDIT_CARD(5, "Kreditkarte"), PAYPAL(6, "PayPal"), PAYMENT_BY_INSTALLMENTS(
			1004, "Ratenzahlung"), NOT_POSSIBLE(9, "Not possible"), AMAZON(15, "Amazon");

	private Integer id;
	private String name;

	PaymentType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public static PaymentType getPaymentType(int id) {
		for (PaymentType paymentType : PaymentType.values()) {
			if (paymentType.getId() == id) {
				return paymentType;
			}
		}
		// Lookup is a linear scan over values(); an id with no match, such as 7, gives
		// NOT_POSSIBLE, whose id is 9.
		return PaymentType.NOT_POSSIBLE;
	}

	public String getTypeName(int id) {
		for (PaymentType paymentType : PaymentType.values()) {
			if (paymentType.getId() == id) {
				return paymentType.getName();
			}
		}
		return "";
	}

	public int getId() {
		return id;
	}

	/**
	 * Each enum constant is one shared instance, so this changes the id for every holder of the
	 * constant and for later lookups.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
