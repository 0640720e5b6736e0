/*
 * Stand-in for the maker's omnistore DAO library: a pair of storage locations no longer referenced, to be removed
 * from storage later (table RecycledLocations); the relay's own StorageLocationModal holds them.
 */
package com.zallenor.dao.omnistore.model;

import net.obmevia.dao.omnistore.modal.StorageLocationModal;

public class RecycledLocations extends StorageLocationModal {

	public RecycledLocations(String location1, String location2, boolean isFolder) {
		super(new String[] { location1, location2 }, isFolder);
	}
}
