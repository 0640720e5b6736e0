/*
 * Holds the result of a token request: the user, the token, the inforelay and filerelay values and
 * a scrip string, all mutable through setters. Both constructors default the scrip to "system.new"
 * when it is null or empty.
 */
package net.obmevia.api.util.modal;

import org.jdom.Element;

public class TokenInfo {
	private String user;
	private String token;
	private String inforelay;
	private String filerelay;
	private String scrip;

	public TokenInfo(String user, String token, String inforelay,
			String filerelay) {
		this(user, token, inforelay, filerelay, "system.new");
	}

	public TokenInfo(String user, String token, String inforelay,
			String filerelay, String scrip) {
		this.user = user;
		this.token = token;
		this.inforelay = inforelay;
		this.filerelay = filerelay;
		this.scrip = (scrip == null || scrip.length() == 0 ? "system.new"
				: scrip);
	}

	public String getUser() {
		return user;
	}

	public String getToken() {
		return token;
	}

	public String getFilerelay() {
		return filerelay;
	}

	public String getInforelay() {
		return inforelay;
	}
	
	public void setInforelay(String inforelay){
		this.inforelay =inforelay;
	}
	
	public void setFilerelay(String filerelay){
		this.filerelay = filerelay;
	}
	
	public String getScrip() {
		return this.scrip;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Unlike the constructor, this stores null or empty as given, with no default.
	 */
	public void setScrip(String scrip) {
		this.scrip = scrip;
	}

	/**
	 * Overwrites scrip only when the element has a scrip child; otherwise the current value stays.
	 */
	public void setScrip(Element xml) {
		Element el = xml.getChild("scrip");
		if (el != null)
			scrip = el.getText();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TOKEN id:").append(token);
		sb.append(" user:").append(user);
		sb.append(" info:").append(inforelay);
		sb.append(" file:").append(filerelay);
		sb.append(" scrip:").append(scrip);
		return sb.toString();
	}
}
