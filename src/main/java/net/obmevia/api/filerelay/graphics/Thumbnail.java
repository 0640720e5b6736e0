/*
 * Scales an image, read from a path, a stream or given directly, down into one of several fixed
 * bounding boxes, keeping its aspect ratio. The result is kept in bufferImage, so
 * saveImageToFile(String) writes whichever thumbnail was made last on that instance. The
 * three-argument makeThumbnail chains both steps.
 */
package net.obmevia.api.filerelay.graphics;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class Thumbnail {
	static private Logger log = Logger.getLogger(Thumbnail.class);
	/**
	 * Rows are {maxWidth, maxHeight} indexed by the size type; indexes 0 to 2 match the
	 * ThumbnailSize constants.
	 */
	static private int imageSize[][] = { 
			{ 1024, 768 }, 
			{ 100, 100 },
			{ 50, 50 },
			{ 640, 480 },
			{ 150 , 150}};
	
	/**
	 * Holds the last result of doThumbnail and is shared by the save methods.
	 */
	private BufferedImage bufferImage = null;
	public static int getThumbSizeTypeCount(){
		return imageSize.length;
	}
	
	/**
	 * An out-of-range index is logged and yields null, and doThumbnail then falls back to a 1x1
	 * box.
	 */
	private int[] getImageSize(int tns){
		try{
			return imageSize[tns];	
		}catch(Exception e){
			log.error("Get image size error:"+ e.getMessage());
			return null;
		}
	}
	
	public BufferedImage makeThumbnail(String imagePath,int tns) throws IIOException, IOException{
		log.info("imagePath = " + imagePath);
		if ( imagePath == null || imagePath.length() == 0)
			return null;

		try { 
			// If ImageIO finds no reader it returns null; doThumbnail's catch then reports that as
			// IIOException.
			BufferedImage sourceImage = ImageIO.read(new File(imagePath));
			return doThumbnail(sourceImage,tns);
		} catch (IOException e) {
			log.error("Read image error:"+ e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	public BufferedImage makeThumbnail(InputStream is,int tns) throws IIOException, IOException {
		if (is == null)
			return null;
		
		try { 
			BufferedImage sourceImage = ImageIO.read(is);
			// A stream that no ImageIO reader understands gives null, which is turned into an
			// IIOException.
			if( sourceImage == null){
				throw new IIOException("Invalid icc profile");
			}

			return doThumbnail(sourceImage,tns);
		} catch (IOException e) {
			log.error("Read image error:"+ e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Fits the image in the box without enlarging it. For 300x600 with type 1 (100x100), the width
	 * step gives 100x200, and the height step then gives 50x100.
	 */
	public BufferedImage doThumbnail(BufferedImage sourceImage,int tns) throws IIOException{
		try{ 
			int[] thumbSize = getImageSize(tns);
			if (thumbSize == null)
				thumbSize = new int[]{1,1};
			
			if (thumbSize[0] == 0) thumbSize[0] = 1;
			int originalWidth = sourceImage.getWidth();
			int originalHeight = sourceImage.getHeight();


			int newBoundWidth = originalWidth;
			int newBoundHeight = originalHeight;

			if (originalWidth > thumbSize[0]) {
				newBoundWidth = thumbSize[0];
				// The height is scaled in integer arithmetic, so the quotient is truncated before
				// rounding, and the result is clamped to at least 1.
				newBoundHeight = Math.max(1, Math.round(originalHeight*thumbSize[0]/originalWidth));
			}

			/* need to check if we have to next scale height */
			if (newBoundHeight > thumbSize[1]) {
				/* scale height to fit instead */
				newBoundWidth = Math.max(1, Math.round(newBoundWidth*thumbSize[1]/newBoundHeight));
				newBoundHeight =  thumbSize[1];
			}

			// TYPE_INT_RGB has no alpha, which matches the JPEG output of saveImageToFile.
			bufferImage = new BufferedImage( newBoundWidth, newBoundHeight,
					BufferedImage.TYPE_INT_RGB );
			Graphics2D gScaledImg = bufferImage.createGraphics(); 
			// 使用雙線性內插，讓縮圖較平滑
			gScaledImg.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			gScaledImg.drawImage(sourceImage,0,0,newBoundWidth ,newBoundHeight, null);
			
		}catch( Exception e){
			e.printStackTrace();
			throw new IIOException(e.getMessage());
		}
		return bufferImage;
		
	}
	
	
	/**
	 * Returns false when no thumbnail was produced; otherwise it writes the freshly stored
	 * bufferImage.
	 */
	public boolean makeThumbnail(String imagePath, int tns,String fileName) throws IIOException, IOException{
		if ( makeThumbnail(imagePath,tns) != null)
			return saveImageToFile(fileName);
		else
			return false;
	}

	
	/**
	 * Writes JPEG; returns ImageIO's false when no writer is found and also on I/O failure.
	 */
	public boolean saveImageToFile(BufferedImage image,String fileName) {
		File file = new File(fileName);
		try {
			return ImageIO.write(image, "jpg", file);
		} catch (IOException e) {
			log.error("Save Image to File Fail:"+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean saveImageToFile(String fileName) {
		return this.saveImageToFile(this.bufferImage,fileName);
	}
	
}
