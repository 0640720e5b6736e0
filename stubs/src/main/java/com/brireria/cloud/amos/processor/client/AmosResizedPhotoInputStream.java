/*
 * Stand-in for the AmberOS processor's photo resize (service "processor/photoresize"). No processor can
 * be had here: the stored original that the processor URLs name (the first copy that is there, read
 * through the storage stand-in AmberOSFacade) is decoded with javax.imageio and scaled down, keeping its
 * aspect ratio, to fit the box of the parameters width and height, or else the box of the size type st
 * (0: 1024x768, 1: 100x100, 2: 50x50, 3: 640x480, 4: 150x150); a smaller photo keeps its size. The
 * stream answers the JPEG of the result. A file that javax.imageio cannot decode gives an IIOException.
 */
package com.brireria.cloud.amos.processor.client;

import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.RestAPIException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

public class AmosResizedPhotoInputStream extends ByteArrayInputStream {

	private static final int[][] SIZE_TYPE_BOXES = { { 1024, 768 }, { 100, 100 }, { 50, 50 }, { 640, 480 }, { 150, 150 } };

	public AmosResizedPhotoInputStream(AmberOSToken token, String service, String[] procUrls, List<HttpUtil.NameValuePair> params)
			throws IOException, RestAPIException {
		super(resize(token, procUrls, params));
	}

	private static byte[] resize(AmberOSToken token, String[] procUrls, List<HttpUtil.NameValuePair> params) throws IOException, RestAPIException {
		Map<String, String> p = new HashMap<String, String>();
		for (HttpUtil.NameValuePair pair : params) {
			p.put(pair.getName(), pair.getValue());
		}
		int[] box = p.containsKey("width") ? new int[] { Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height")) }
				: SIZE_TYPE_BOXES[Integer.parseInt(p.get("st"))];
		BufferedImage source;
		InputStream in = AmberOSFacade.getInstance(token).createFileInputStream(procUrls);
		try {
			source = ImageIO.read(in);
		} finally {
			in.close();
		}
		if (source == null) {
			throw new IIOException(Arrays.asList(procUrls) + " is no image");
		}
		double scale = Math.min(1, Math.min((double) box[0] / source.getWidth(), (double) box[1] / source.getHeight()));
		int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		// RGB: JPEG has no alpha channel
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = resized.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(resized, "jpg", out);
		return out.toByteArray();
	}
}
