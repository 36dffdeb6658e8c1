/*
 * Holds one line of an order as parsed from server JSON: position number, quantity, unit price,
 * stock status, cancellation data and the product's id and name. Each scalar gets 0, "" or false
 * when its key is absent or JSON null. The product fields come from a nested product object. Order
 * reads quantity and price from these objects to compute its total.
 */
package com.daltezo.org.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPosition {

	private int posNum;
	private int cancellationReason;
	private int quantity;
	private double price;
	private int stockStatus;
	private String stockStatusMessage;
	private boolean positionCancelable;
	private String pdId;
	private String name;

	/**
	 * Leaves pdId, name and stockStatusMessage null, unlike the JSON constructor, which sets them
	 * to at least "".
	 */
	public OrderPosition() {

	}

	public OrderPosition(JSONObject object) throws JSONException {
		posNum = 0;
		if (!object.isNull("posNum")) {
			posNum = object.getInt("posNum");
		}
		cancellationReason = 0;
		if (!object.isNull("cancellationReason")) {
			cancellationReason = object.getInt("cancellationReason");
		}
		quantity = 0;
		if (!object.isNull("quantity")) {
			quantity = object.getInt("quantity");
		}

		// Stored as a double; Order multiplies it by quantity, so quantity 2 at 4.99 adds about
		// 9.98 to the order total.
		price = 0;
		if (!object.isNull("price")) {
			price = object.getDouble("price");
		}

		stockStatus = 0;
		if (!object.isNull("stockStatus")) {
			stockStatus = object.getInt("stockStatus");
		}

		stockStatusMessage = "";
		if (!object.isNull("stockStatusMessage")) {
			stockStatusMessage = object.getString("stockStatusMessage");
		}
		positionCancelable = false;
		if (!object.isNull("positionCancelable")) {
			positionCancelable = object.getBoolean("positionCancelable");
		}

		// getJSONObject throws JSONException if product is missing, null or not an object, so
		// every position needs it. Inside it, pdId and name default to "" like the outer fields.
		JSONObject jsonObject = object.getJSONObject("product");
		if (jsonObject != null) {
			pdId = "";
			if (!jsonObject.isNull("pdId")) {
				pdId = jsonObject.getString("pdId");
			}
			name = "";
			if (!jsonObject.isNull("name")) {
				name = jsonObject.getString("name");
			}
		}
	}

	public int getPosNum() {
		return posNum;
	}

	public void setPosNum(int posNum) {
		this.posNum = posNum;
	}

	public int getCancellationReason() {
		return cancellationReason;
	}

	public void setCancellationReason(int cancellationReason) {
		this.cancellationReason = cancellationReason;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getStockStatus() {
		return stockStatus;
	}

	public void setStockStatus(int stockStatus) {
		this.stockStatus = stockStatus;
	}

	public String getStockStatusMessage() {
		return stockStatusMessage;
	}

	public void setStockStatusMessage(String stockStatusMessage) {
		this.stockStatusMessage = stockStatusMessage;
	}

	public boolean isPositionCancelable() {
		return positionCancelable;
	}

	public void setPositionCancelable(boolean positionCancelable) {
		this.positionCancelable = positionCancelable;
	}

	public String getPdId() {
		return pdId;
	}

	public void setPdId(String pdId) {
		this.pdId = pdId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
