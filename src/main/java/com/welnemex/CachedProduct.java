package com.welnemex;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for a downloaded product. The one-letter accessors implement io.realm.b_2 and only
 * read or write the matching field.
 */
public class CachedProduct extends RealmObject implements io.realm.b_2 {

	String title;
	String description;
	String identifier;
	String code;
	String status;

	/**
	 * Both timestamps and the version are plain longs; a field that was never set reads as 0.
	 */
	long expiresAt;
	public long version;

	String url;
	String thumbnailUrl;

	RealmList filters;

	@Override
	public long h() {
		return this.expiresAt;
	}

	@Override
	public long i() {
		return this.version;
	}

	@Override
	public String j() {
		return this.url;
	}

	@Override
	public String k() {
		return this.status;
	}

	@Override
	public String l() {
		return this.identifier;
	}

	@Override
	public String m() {
		return this.title;
	}

	@Override
	public String e() {
		return this.description;
	}

	@Override
	public String f() {
		return this.thumbnailUrl;
	}

	@Override
	public String c() {
		return this.code;
	}

	@Override
	public RealmList g() {
		return this.filters;
	}

	/**
	 * a is overloaded by argument type: the String form sets code, the long form sets expiresAt,
	 * and the RealmList form sets filters.
	 */
	@Override
	public void a(String code) {
		this.code = code;
	}

	@Override
	public void d(String title) {
		this.title = title;
	}

	@Override
	public void a(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	@Override
	public void g(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	@Override
	public void a(RealmList filters) {
		this.filters = filters;
	}

	@Override
	public void f(String description) {
		this.description = description;
	}

	@Override
	public void c(String status) {
		this.status = status;
	}

	/**
	 * b(long) sets version, while b(String) sets identifier.
	 */
	@Override
	public void b(long version) {
		this.version = version;
	}

	@Override
	public void b(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public void e(String url) {
		this.url = url;
	}
}
