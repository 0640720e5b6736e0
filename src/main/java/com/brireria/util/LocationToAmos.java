/*
 * Turns a list of location strings into a file input stream, using a token taken from the servlet
 * context, but only after checking that the file named by the first two entries exists.
 */
package com.brireria.util;

import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;

import net.obmevia.api.filerelay.utils.AmosUtils;

import org.apache.log4j.Logger;

public class LocationToAmos {
	private static final Logger log = Logger.getLogger(LocationToAmos.class);
	private ServletContext context;
	
	public LocationToAmos(ServletContext context){
		this.context = context;
	}
	public AmosFileInputStream converFileToInputStream(ArrayList locs) throws APIException, IOException, RestAPIException{
		AmosFileInputStream amosis = null;
		// Every entry of locs must be a String, or copying into the String array fails; the whole
		// list, not just its first two entries, is passed to createFileInputStream.
		String[] loc_array = (String[])locs.toArray(new String[locs.size()]);
		
		if(context == null){
			log.error(String.format("The page is not allowed to download in Amos.", ""));
			return null;
		}
		
		AmberOSToken amosToken = AmosUtils.getAmosToken(context);		
		// locs needs at least two entries, or get(1) throws; a missing file yields null, as a null
		// context does.
		if (AmosUtils.fileExists(amosToken,locs.get(0).toString(), locs.get(1).toString())) {
			amosis = AmberOSFacade.getInstance(amosToken).createFileInputStream(loc_array);
		}
		return amosis;
	}

}
