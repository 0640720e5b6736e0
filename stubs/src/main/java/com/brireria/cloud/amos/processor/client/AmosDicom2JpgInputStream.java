/*
 * Stand-in for the AmberOS processor's DICOM image stream (see com.zallenor.cloud.amos.client.ClienletDicom2JPG).
 * Rendering DICOM is a renderer's work that can't be had here: the stream is a blank (black) JPEG of
 * the asked size, made with javax.imageio.
 */
package com.brireria.cloud.amos.processor.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class AmosDicom2JpgInputStream extends ByteArrayInputStream {

	public AmosDicom2JpgInputStream(int width, int height) throws IOException {
		super(blankJpeg(width, height));
	}

	private static byte[] blankJpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}
}
