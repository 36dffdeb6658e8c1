/*
 * Builds an order summary from a server JSON object. The constructor reads each scalar field with
 * a default of 0, "" or false when the key is absent or JSON null. It turns the numeric payment
 * and channel codes into PaymentType and OrderType and reformats the order date. It then parses
 * every entry of orderPositions into an OrderPosition and derives count and total from that list.
 * These derived fields are computed once: later setters change only the field they name.
 */
package com.daltezo.org.objects;

import com.daltezo.org.utils.TimeUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Serializable {

	private long id;
	private int type;
	private int paymentTypeId;
	private String priority;
	private boolean orderChangeable;
	private boolean priorityChangeable;
	private boolean deliveryDateChangeable;
	private String date;
	private String deliveryDate;
	private String orderNumber;
	private int orderedVia;
	private OrderType orderingType;
	private PaymentType paymentType;
	private long count;
	private double total;
	/**
	 * Null after the no-argument constructor; the JSON constructor always sets a list.
	 */
	private List<OrderPosition> orderPosition;

	public Order() {
	}

	public Order(JSONObject object) throws JSONException, ParseException {
		id = 0;
		if (!object.isNull("id")) {
			id = object.getLong("id");
		}
		type = 0;
		if (!object.isNull("type")) {
			type = object.getInt("type");
		}
		paymentTypeId = 0;
		if (!object.isNull("paymentTypeId")) {
			paymentTypeId = object.getInt("paymentTypeId");
		}
		// Unknown ids map to PaymentType.NOT_POSSIBLE, so paymentType is never null after this
		// line; setPaymentTypeId later does not update it.
		paymentType = PaymentType.getPaymentType(paymentTypeId);

		date = "";
		if (!object.isNull("date")) {
			date = object.getString("date");
			// The raw value must match dd.MM.yyyy, or parse throws ParseException out of the
			// constructor. The parsed millisecond time goes to TimeUtils.shortDateFormat, whose
			// string replaces the raw one; deliveryDate below is kept exactly as received.
			date = TimeUtils.shortDateFormat(new SimpleDateFormat("dd.MM.yyyy").parse(date).getTime());
		}
		deliveryDate = "";
		if (!object.isNull("deliveryDate")) {
			deliveryDate = object.getString("deliveryDate");
		}
		orderedVia = 0;
		if (!object.isNull("orderedVia")) {
			orderedVia = object.getInt("orderedVia");
		}
		// Codes outside 0 to 9 fall back to kORDERED_BY_MAIL, the same as code 0; setOrderedVia
		// later leaves orderingType unchanged.
		orderingType = OrderType.getOrderType(orderedVia);

		priority = "";
		if (!object.isNull("priority")) {
			priority = object.getString("priority");
		}

		deliveryDateChangeable = false;
		if (!object.isNull("deliveryDateChangeable")) {
			deliveryDateChangeable = object.getBoolean("deliveryDateChangeable");
		}
		priorityChangeable = false;
		if (!object.isNull("priorityChangeable")) {
			priorityChangeable = object.getBoolean("priorityChangeable");
		}
		orderChangeable = false;
		if (!object.isNull("orderChangeable")) {
			orderChangeable = object.getBoolean("orderChangeable");
		}
		orderNumber = "";
		if (!object.isNull("orderNumber")) {
			orderNumber = object.getString("orderNumber");
		}

		orderPosition = new ArrayList<>();
		// getJSONArray throws JSONException when orderPositions is missing or not an array, so
		// unlike the fields above this key is required.
		JSONArray productArray = object.getJSONArray("orderPositions");
		if (productArray != null) {
			for (int i = 0; i < productArray.length(); i++) {
				orderPosition.add(new OrderPosition(productArray.getJSONObject(i)));
			}
		}
		// count is the number of positions, not the sum of their quantities.
		count = orderPosition.size();
		double result = 0;
		for (OrderPosition position : orderPosition) {
			// Example: positions 3 × 1.5 and 1 × 2.0 give a total of 6.5 while count is 2; an
			// empty array gives 0 for both. The sum is a double, so cent amounts can carry
			// rounding error.
			result += position.getQuantity() * position.getPrice();
		}
		total = result;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPaymentTypeId() {
		return paymentTypeId;
	}

	public void setPaymentTypeId(int paymentTypeId) {
		this.paymentTypeId = paymentTypeId;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * Reads the same field as isDeliveryDateChangeable; each changeable flag has both accessor
	 * styles.
	 */
	public boolean getDeliveryDateChangeable() {
		return deliveryDateChangeable;
	}

	public void setDeliveryDateChangeable(boolean deliveryDateChangeable) {
		this.deliveryDateChangeable = deliveryDateChangeable;
	}

	public boolean getPriorityChangeable() {
		return priorityChangeable;
	}

	public void setPriorityChangeable(boolean priorityChangeable) {
		this.priorityChangeable = priorityChangeable;
	}

	public boolean getOrderChangeable() {
		return orderChangeable;
	}

	public void setOrderChangeable(boolean orderChangeable) {
		this.orderChangeable = orderChangeable;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public OrderType getOrderingType() {
		return orderingType;
	}

	public void setOrderingType(OrderType orderingType) {
		this.orderingType = orderingType;
	}

	public String getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public List<OrderPosition> getOrderPosition() {
		return orderPosition;
	}

	/**
	 * Replaces the list only; count and total keep the values computed from the old list.
	 */
	public void setOrderPosition(List<OrderPosition> orderPosition) {
		this.orderPosition = orderPosition;
	}

	public boolean isOrderChangeable() {
		return orderChangeable;
	}

	public boolean isPriorityChangeable() {
		return priorityChangeable;
	}

	public boolean isDeliveryDateChangeable() {
		return deliveryDateChangeable;
	}

	public int getOrderedVia() {
		return orderedVia;
	}

	public void setOrderedVia(int orderedVia) {
		this.orderedVia = orderedVia;
	}
}
