/*
 * Mutable holder pairing a file id and a folder id with two display strings; everything is filled
 * through setters.
 */
package net.obmevia.dao.omnistore.modal;

public class Bgm {
	private long fileid;
	private long folderid;
	/**
	 * Both display strings start null, and the ids start at zero, so readers must handle values
	 * that were never set.
	 */
	private String folderdisplay=null;
	private String display=null;
	
	
	public long getFileid() {
		return fileid;
	}
	public void setFileid(long fileid) {
		this.fileid = fileid;
	}
	public long getFolderid() {
		return folderid;
	}
	public void setFolderid(long folderid) {
		this.folderid = folderid;
	}
	public String getFolderdisplay() {
		return folderdisplay;
	}
	public void setFolderdisplay(String folderdisplay) {
		this.folderdisplay = folderdisplay;
	}
	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}
	
}
