/*
 * Holds a folder-creation request, made of account, parent, display and raw-name numbers plus
 * encrypted and hidden flags, and hands it to a FolderCreate whose doCreate reads back the
 * request's parent value.
 */
package net.obmevia.api.filerelay.fileio;

public class FolderCreate {

	private FolderCreateRequest request;
	
	public FolderCreate(FolderCreateRequest req){
		this.request = req;
	}
	
	/**
	 * Returns only the stored request's parent value; a null request makes the dereference throw
	 * NullPointerException.
	 */
	public long doCreate(){
		
		return this.request.getParent();
	}
	
	/**
	 * This is a non-static inner class, so each instance has to be created through an existing
	 * FolderCreate object.
	 */
	public class FolderCreateRequest{
		private long account;
		
		private long parent; 
		
		private long display;
		
		private long rawFolderName;
		
		private boolean isEncrypted;
		
		private boolean isHidden;
		
		public long getAccount() {
			return account;
		}

		public void setAccount(long account) {
			this.account = account;
		}

		public long getParent() {
			return parent;
		}
		public void setParent(long parent) {
			this.parent = parent;
		}
		public long getDisplay() {
			return display;
		}
		public void setDisplay(long display) {
			this.display = display;
		}
		public long getRawFolderName() {
			return rawFolderName;
		}
		public void setRawFolderName(long rawFolderName) {
			this.rawFolderName = rawFolderName;
		}
		/**
		 * Each flag uses one overloaded name: the boolean-argument form sets the flag and the
		 * no-argument form reads it.
		 */
		public void IsEncrypted(boolean isEncrypted) {
			this.isEncrypted = isEncrypted;
		}
		public boolean IsEncrypted() {
			return this.isEncrypted;
		}
		public void IsHidden(boolean isHidden) {
			this.isHidden = isHidden;
		}
		public boolean IsHidden() {
			return this.isHidden;
		}
		
	}
	
}
