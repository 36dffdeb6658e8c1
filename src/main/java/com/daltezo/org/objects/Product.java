/*
 * Holds the catalog data shown for one product: texts, prices, stock and order statistics,
 * reviews, related products, media URLs and a unit price. It is a plain value holder with no
 * parsing and no derived fields. Every value arrives through the constructor or setters, so
 * nothing here keeps prices, stock or lists consistent. Serializing it also writes its lists,
 * including the nested Product objects in the co-clicked and co-ordered lists.
 */
package com.daltezo.org.objects;

import com.daltezo.org.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Constants, Serializable {

	/**
	 * Starts as "", so getName is non-null on the no-argument path; the five-argument constructor
	 * overwrites it with whatever it is given, null included.
	 */
	private String name = "";
	private String longDescr;
	private String shortDescr;
	private String advantage;
	private String manufacturer;
	private String imageUrl;
	private String category;
	private long orders;
	/**
	 * Boxed Doubles, so both prices are null until set, and unboxing an unset one throws
	 * NullPointerException.
	 */
	private Double startPrice;
	private Double salePrice;
	private long stock;
	private long orderAvg;
	private long orderQuantity;
	private long sortResult;
	private String id;
	private String categoryId;
	private String articleNumber;
	private long recommendationPercent;
	private boolean review;
	/**
	 * The four lists start empty with capacity 0, so their getters return empty lists rather than
	 * null until a setter replaces them.
	 */
	private List<Review> reviews = new ArrayList<Review>(0);
	private List<Review> customerReviews = new ArrayList<Review>(0);
	private List<Product> coClickedProducts = new ArrayList<Product>(0);
	private List<Product> coOrderedProducts = new ArrayList<Product>(0);
	private String currency;
	private String article;
	private String descrUrl;
	private String priceFootnote;
	private String salePriceFootnote;
	private String videoUrl;
	private String videoThumbnailUrl;

	private UnitPrice unitPrice;

	/**
	 * Unlike the lists, this array starts null.
	 */
	private String[] largeImages;

	public Product() {

	}

	/**
	 * Sets only the id, category id, name and the two prices; every other field keeps its declared
	 * default.
	 */
	public Product(String id, String categoryId, String name, Double startPrice, Double salePrice) {
		super();
		this.id = id;
		this.categoryId = categoryId;
		this.name = name;
		this.startPrice = startPrice;
		this.salePrice = salePrice;
	}

	public String getArticle() {
		return this.article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getDescrUrl() {
		return this.descrUrl;
	}

	public void setDescrUrl(String descrUrl) {
		this.descrUrl = descrUrl;
	}

	/**
	 * imageUrl is a single string, separate from the largeImages array; neither is filled from the
	 * other.
	 */
	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getPriceFootnote() {
		return priceFootnote;
	}

	public void setPriceFootnote(String priceFootnote) {
		this.priceFootnote = priceFootnote;
	}

	public String getSalePriceFootnote() {
		return salePriceFootnote;
	}

	public void setSalePriceFootnote(String salePriceFootnote) {
		this.salePriceFootnote = salePriceFootnote;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLongDescr() {
		return longDescr;
	}

	public void setLongDescr(String longDescr) {
		this.longDescr = longDescr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortDescr() {
		return shortDescr;
	}

	public void setShortDescr(String shortDescr) {
		this.shortDescr = shortDescr;
	}

	public long getStock() {
		return stock;
	}

	public void setStock(long stock) {
		this.stock = stock;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getOrders() {
		return orders;
	}

	public void setOrders(long order) {
		this.orders = order;
	}

	public Double getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(Double startPrice) {
		this.startPrice = startPrice;
	}

	public Double getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(Double salePrice) {
		this.salePrice = salePrice;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(String articleNumber) {
		this.articleNumber = articleNumber;
	}

	public long getOrderQuantity() {
		return orderQuantity;
	}

	public void setOrderQuantity(long orderQuantity) {
		this.orderQuantity = orderQuantity;
	}

	public long getSortResult() {
		return sortResult;
	}

	public void setSortResult(long sortResult) {
		this.sortResult = sortResult;
	}

	public long getOrderAvg() {
		return orderAvg;
	}

	public void setOrderAvg(long orderAvg) {
		this.orderAvg = orderAvg;
	}

	public long getRecommendationPercent() {
		return recommendationPercent;
	}

	public void setRecommendationPercent(long recommendationPercent) {
		this.recommendationPercent = recommendationPercent;
	}

	public String getAdvantage() {
		return advantage;
	}

	public void setAdvantage(String advantage) {
		this.advantage = advantage;
	}

	/**
	 * This flag is stored on its own and is not tied to whether the review lists are empty.
	 */
	public boolean isReview() {
		return review;
	}

	public void setReview(boolean review) {
		this.review = review;
	}

	/**
	 * Returns the stored list itself, so a caller that adds to it changes this product directly.
	 */
	public List<Review> getReviews() {
		return reviews;
	}

	public void setReviews(List<Review> reviews) {
		this.reviews = reviews;
	}

	public List<Product> getCoClickedProducts() {
		return coClickedProducts;
	}

	/**
	 * Returns the stored array, so writes to its elements change this product.
	 */
	public String[] getLargeImages() {
		return largeImages;
	}

	public void setLargeImages(String[] largeImages) {
		this.largeImages = largeImages;
	}

	/**
	 * Stores the caller's list reference rather than a copy; passing null makes
	 * getCoClickedProducts return null.
	 */
	public void setCoClickedProducts(List<Product> coClickedProducts) {
		this.coClickedProducts = coClickedProducts;
	}

	public List<Product> getCoOrderedProducts() {
		return coOrderedProducts;
	}

	public void setCoOrderedProducts(List<Product> coOrderedProducts) {
		this.coOrderedProducts = coOrderedProducts;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoThumbnailUrl() {
		return videoThumbnailUrl;
	}

	public void setVideoThumbnailUrl(String videoThumbnailUrl) {
		this.videoThumbnailUrl = videoThumbnailUrl;
	}

	/**
	 * Null unless setUnitPrice has been called; no constructor sets it.
	 */
	public UnitPrice getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(UnitPrice unitPrice) {
		this.unitPrice = unitPrice;
	}

	public List<Review> getCustomerReviews() {
		return customerReviews;
	}

	/**
	 * Like the other list setters, this keeps the given reference, so later changes to that list
	 * show through getCustomerReviews.
	 */
	public void setCustomerReviews(List<Review> customerReviews) {
		this.customerReviews = customerReviews;
	}

}
