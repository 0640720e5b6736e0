/*
 * Wraps the two storage paths of a file or folder as separate fields, copied out of a two-element
 * array when the object is built, with no setters afterwards.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * A pair of storage locations (index 0 and 1 of the array), of a file or, with isFolder, of a
 * folder (e.g. a folder of diff trunks).
 */
public class StorageLocationModal {
	private String location1;
	private String location2;
	private boolean isFolder;

	/**
	 * Defaults to a file location, not a folder.
	 */
	public StorageLocationModal(String[] locations) {
		this(locations, false);
	}

	/**
	 * Needs at least two elements: extra ones are ignored, and a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public StorageLocationModal(String[] locations, boolean isFolder) {
		this.location1 = locations[0];
		this.location2 = locations[1];
		this.isFolder = isFolder;
	}

	public String getLocation1() {
		return location1;
	}

	public String getLocation2() {
		return location2;
	}

	public boolean isFolder() {
		return isFolder;
	}
}
