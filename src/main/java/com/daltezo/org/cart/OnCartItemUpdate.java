/*
 * Callbacks for CartAdapter's row actions: add, update after a decrement, and delete an item or
 * catalog.
 */
package com.daltezo.org.cart;

import com.daltezo.org.objects.CartItem;

public interface OnCartItemUpdate {
	public void addProduct(CartItem item);
	public void update(CartItem item);
	public void delete(CartItem item);
	public void deleteCatalog(CartItem item);
}
