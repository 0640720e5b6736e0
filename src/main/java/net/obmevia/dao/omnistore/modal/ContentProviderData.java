/*
 * Takes three values and stores none of them, so every instance is empty.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * A ContentProviderAccount row of an account (ContentProviderDAO.selectByAccount). Nothing reads one back yet,
 * so it keeps none of the values it is made with.
 */
public class ContentProviderData {
	public ContentProviderData(long account, int kind, String remark) {
	}
}
