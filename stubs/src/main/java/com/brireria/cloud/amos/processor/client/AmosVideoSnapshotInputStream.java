/*
 * Stand-in for the AmberOS processor client's video snapshot: the processor takes a frame from a stored video and
 * answers it as a JPEG. Taking a frame is a renderer's work that can't be had here, so this is a plain stand-in:
 * for the first of the given processor URLs whose file is stored (a file under the AmberOS storage root, see
 * com.zallenor.cloud.amos.AmberOSUtils) it answers a blank 320x240 JPEG; when no URL names a stored file it fails
 * with the processor's code AMBERS_FLNOTF, and without an AmberOS token with WRELAY_AMBTKF.
 */
package com.brireria.cloud.amos.processor.client;

import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class AmosVideoSnapshotInputStream extends FilterInputStream {
	private static final Logger log = Logger.getLogger(AmosVideoSnapshotInputStream.class);

	public AmosVideoSnapshotInputStream(AmberOSToken token, String api, String[] urls, List<HttpUtil.NameValuePair> params,
			ReturnCode[] stopCodes) throws IOException, RestAPIException {
		super(snapshot(token, api, urls, params));
	}

	private static ByteArrayInputStream snapshot(AmberOSToken token, String api, String[] urls, List<HttpUtil.NameValuePair> params)
			throws IOException, RestAPIException {
		if (token == null || token.getMdToken() == null) {
			throw new RestAPIException(ReturnCode.WRELAY_AMBTKF, "no AmberOS token");
		}
		for (String url : urls) {
			File video = AmberOSUtils.toStorageFile(url);
			if (video != null && video.isFile()) {
				log.info(api + " " + params + ": blank snapshot of " + url);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
				return new ByteArrayInputStream(jpeg.toByteArray());
			}
		}
		throw new RestAPIException(ReturnCode.AMBERS_FLNOTF, "no stored file at " + String.join(", ", urls));
	}
}
