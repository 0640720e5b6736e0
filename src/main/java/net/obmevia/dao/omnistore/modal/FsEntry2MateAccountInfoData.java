/*
 * Takes six values and stores none of them, so every instance is empty and equal only to itself.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * A mate of an account's share with the mate's user id (FsEntry2MateDAO.getAllShareDataAccess). Nothing reads
 * one back yet, so it keeps none of the values it is made with.
 */
public class FsEntry2MateAccountInfoData {
	public FsEntry2MateAccountInfoData(long account, long entryId, long mateAccount, boolean isFolder, int privilege, String userid) {
	}
}
