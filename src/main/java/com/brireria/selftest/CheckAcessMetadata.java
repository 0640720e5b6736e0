/*
 * Self-test check that asks the metadata service to create a file for this relay and validates the
 * response. It then confirms that an AmberOS token with an MD token can be loaded from the servlet
 * context. The first failed response rule becomes the message, and the token result is reported
 * only when the response passes. runcheck returns true unless a call throws.
 */
package com.brireria.selftest;

import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.api.metadata.NewFileRequest;
import com.zallenor.api.metadata.NewFileResponse;
import com.zallenor.cloud.amos.AmberOSToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.utils.AmosUtils;

public class CheckAcessMetadata extends SelfTestCheck {
	private String server;
	private ServletContext context;
	@Override
	public String getName() {
		return "CheckAcessMetadata";
	}
	
	public CheckAcessMetadata(ServletContext context, String server){
		this.server = server;
		this.context = context;
	}
	@Override
	public  boolean runcheck(HashMap<String, String> parameter) throws Exception {
		NewFileRequest nfReq = null;
		NewFileResponse nfRsp = null;
		AmberOSToken amosToken = null;
		try{
			Integer storageType = null;
			nfReq = new NewFileRequest(FileRelayAPIConfig.RELAY_ID, storageType);
			ArrayList<String> hostList = new ArrayList<String>();
			hostList.add(server);
			// The server is listed twice; checknewFile later demands exactly two locations and two
			// IPs in the response.
			hostList.add(server);
			nfRsp = MetadataAPI.newFile(hostList, nfReq);
			amosToken = AmosUtils.getAmosToken(context);
		}catch(IOException ie){
			throw ie;
		}

		String msg = checknewFile(nfRsp);
		if( !msg.equals("ok")){
			this.setMessage(msg);
		}else{
			this.setMessage((amosToken != null && amosToken.getMdToken() != null ) ? "ok" : "load MDToken Error");
		}

		return true;
	}
	
	/**
	 * Rules are checked in order and the first failure returns, e.g. status 0 with an empty pair
	 * ID gives "fail check Pairid fail ". The exact string "ok" is what runcheck compares against.
	 */
	private String checknewFile(NewFileResponse nfRsp){
		StringBuilder sb = new StringBuilder();
		if( nfRsp == null){
			 return sb.append("fail").append("   NewFileResponse is null ").toString();
		}
		if(nfRsp.getStatus() != 0){
			return 	sb.append("fail").append(" check status fail ").append(nfRsp.getStatus()).toString();
		}
		if(nfRsp.getPairid() == null || nfRsp.getPairid().length() == 0){ 
			return sb.append("fail").append(" check Pairid fail ").append(nfRsp.getPairid()).toString();
		}
		if( nfRsp.getLocation() == null || nfRsp.getLocation().size() != 2  ){
			return sb.append("fail").append(" check getLocation fail ").toString();
		}
		if( nfRsp.getIp() == null || nfRsp.getIp().size() != 2   ){
			return sb.append("fail").append(" check getIp fail ").toString();
		}
		return "ok";
	}
	
	@Override
	public void finish() {
	}
}
