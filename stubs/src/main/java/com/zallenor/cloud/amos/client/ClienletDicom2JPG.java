/*
 * Stand-in for the AmberOS processor's DICOM client, for one stored file (a processor URL, see
 * AmberOSFacade). Rendering DICOM is a renderer's work that can't be had here: every stored file counts
 * as one image, and that image is a blank JPEG of the asked size (AmosDicom2JpgInputStream). A missing
 * file fails with AMBERS_FLNOTF, an image number past the count with AMBERS_METAER. The stop codes (the
 * codes on which the processor gives up at once) are not needed: the stand-in never retries.
 */
package com.zallenor.cloud.amos.client;

import com.brireria.cloud.amos.processor.client.AmosDicom2JpgInputStream;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;

import java.io.IOException;

public class ClienletDicom2JPG {

	private static final int IMAGE_COUNT = 1;

	private final AmberOSToken token;
	private final String procUrl;

	public ClienletDicom2JPG(AmberOSToken token, String procUrl) {
		this.token = token;
		this.procUrl = procUrl;
	}

	public int getImageCount() throws IOException, RestAPIException {
		checkStored();
		return IMAGE_COUNT;
	}

	public AmosDicom2JpgInputStream getImageInputStream(int serialNumber, int width, int height, ReturnCode[] stopCodes)
			throws IOException, RestAPIException {
		checkStored();
		if (serialNumber >= IMAGE_COUNT) {
			throw new RestAPIException(ReturnCode.AMBERS_METAER, "image " + serialNumber + " of " + procUrl + " is out of range");
		}
		return new AmosDicom2JpgInputStream(width, height);
	}

	private void checkStored() throws RestAPIException {
		if (!AmberOSFacade.getInstance(token).getFileInfo(procUrl).getExists()) {
			throw new RestAPIException(ReturnCode.AMBERS_FLNOTF, "file " + procUrl + " doesn't exist");
		}
	}
}
