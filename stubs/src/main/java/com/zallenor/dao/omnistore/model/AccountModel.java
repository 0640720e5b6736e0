/* Stand-in for the maker's omnistore DAO library: an AccountInfo row as the library's model (only the language is read). */
package com.zallenor.dao.omnistore.model;

public class AccountModel {

	private String language;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
