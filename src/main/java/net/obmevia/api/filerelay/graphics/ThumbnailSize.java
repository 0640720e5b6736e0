package net.obmevia.api.filerelay.graphics;

/**
 * Values index the rows of Thumbnail's size table. Rows 3 and 4 have no constant here.
 */
public interface ThumbnailSize {
	/**
	 * 全尺寸 1024x768
	 */
	public static final int FullScreen = 0;
	
	/**
	 * 中尺寸 100x100
	 */
	public static final int MediumSize = 1;
	
	/**
	 * 小尺寸 50x50
	 */
	public static final int SmallSize = 2;
	
}
