/*
 * Holds one salt row as an integer index and its salt bytes. Equality and the hash use only the
 * index, so two models with the same index and different bytes compare equal.
 */
package com.brireria.dao.metadata.model;

public class ModelEncryptionSalt {

	private int index;
	private byte[] salt;
	
	public ModelEncryptionSalt(int index, byte[] salt) {
		this.index = index;
		this.salt = salt;
	}
	
	public int getIndex() {
		return index;
	}
	
	public byte[] getSalt() {
		return salt;
	}
	
	public int hashCode() {
		return index * 10007;
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ModelEncryptionSalt) {
			ModelEncryptionSalt other = (ModelEncryptionSalt) obj;
			return this.index == other.index;
		} else {
			return false;
		}
	}
}
