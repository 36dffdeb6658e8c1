/*
 * Holds one cart line: the product and its id, unit price, count, total sum, coupon code, terms
 * flag and a creation time. Every field is set through a plain setter with no cross-checks, so
 * totalSum is not derived from price and count here and callers must keep them consistent. Items
 * sort by createdDate through compareTo.
 */
package com.daltezo.org.objects;

import java.io.Serializable;
import java.math.BigDecimal;

public class CartItem implements Serializable, Comparable<CartItem> {

	private Product product;
	private BigDecimal price;
	private String productId;
	private String couponCode;
	private BigDecimal totalSum;
	private Integer count;
	private Integer cartId;
	private long createdDate;
	private Boolean termsConfirmed;
	
	/**
	 * Primitive, so it starts false unless setFakeRow is called.
	 */
	private boolean fakeRow;

	public Integer getCartId() {
		return cartId;
	}

	public void setCartId(Integer cartId) {
		this.cartId = cartId;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	/**
	 * Boxed Integer: returns null until setCount runs.
	 */
	public Integer getCount() {
		return count;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public Boolean getTermsConfirmed() {
		return termsConfirmed;
	}

	public void setTermsConfirmed(Boolean termsConfirmed) {
		this.termsConfirmed = termsConfirmed;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getTotalSum() {
		return this.totalSum;
	}

	public void setTotalSum(BigDecimal totalSum) {
		this.totalSum = totalSum;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public boolean isFakeRow() {
		return fakeRow;
	}

	public void setFakeRow(boolean fakeRow) {
		this.fakeRow = fakeRow;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * Earlier createdDate sorts first: 1000 against 2000 gives -1, and equal dates give 0.
	 */
	@Override
	public int compareTo(CartItem another) {
		// Compares with > and < rather than subtracting, because a long difference cast to int can
		// wrap: a gap of 2^32 ms would cast to 0 and wrongly report equal dates.
		return createdDate > another.getCreatedDate() ? 1 : createdDate < another.getCreatedDate() ? -1 : 0;
	}
}
