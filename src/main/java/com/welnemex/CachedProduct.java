/*
 * Declares the Realm-persisted record for one downloaded product: identifying and descriptive
 * strings, a status string, expiry and version as longs, a main link and a thumbnail link, and a
 * list of filters.
 */
package com.welnemex;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for a downloaded product. The realmGet$/realmSet$ accessors implement
 * io.realm.com_welnemex_CachedProductRealmProxyInterface and only read or write the matching field.
 */
public class CachedProduct extends RealmObject implements io.realm.com_welnemex_CachedProductRealmProxyInterface {

	/**
	 * These fields are package-private, so code outside this package must go through the
	 * accessors.
	 */
	String title;
	String description;
	String identifier;
	String code;
	String status;

	/**
	 * Primitive longs, so an unset expiry or version reads as 0 rather than null.
	 */
	long expiresAt;
	/**
	 * The only public field; it can be read directly without the accessor.
	 */
	public long version;

	String url;
	String thumbnailUrl;

	/**
	 * Raw RealmList, so the element type is not checked at compile time and callers must cast the
	 * items they read.
	 */
	RealmList filters;

	@Override
	public long realmGet$expiresAt() {
		return this.expiresAt;
	}

	@Override
	public long realmGet$version() {
		return this.version;
	}

	@Override
	public String realmGet$url() {
		return this.url;
	}

	@Override
	public String realmGet$status() {
		return this.status;
	}

	@Override
	public String realmGet$identifier() {
		return this.identifier;
	}

	@Override
	public String realmGet$title() {
		return this.title;
	}

	@Override
	public String realmGet$description() {
		return this.description;
	}

	@Override
	public String realmGet$thumbnailUrl() {
		return this.thumbnailUrl;
	}

	@Override
	public String realmGet$code() {
		return this.code;
	}

	@Override
	public RealmList realmGet$filters() {
		return this.filters;
	}

	@Override
	public void realmSet$code(String code) {
		this.code = code;
	}

	@Override
	public void realmSet$title(String title) {
		this.title = title;
	}

	@Override
	public void realmSet$expiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	@Override
	public void realmSet$thumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	@Override
	public void realmSet$filters(RealmList filters) {
		this.filters = filters;
	}

	@Override
	public void realmSet$description(String description) {
		this.description = description;
	}

	@Override
	public void realmSet$status(String status) {
		this.status = status;
	}

	@Override
	public void realmSet$version(long version) {
		this.version = version;
	}

	@Override
	public void realmSet$identifier(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public void realmSet$url(String url) {
		this.url = url;
	}
}
