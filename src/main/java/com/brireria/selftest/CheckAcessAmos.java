/*
 * Self-test check that reads the storage-drive list from the server, keeps each distinct ip, and
 * calls each host's /amos/version, which must answer status 200 with a name of "amos". The first
 * host that fails ends the loop and sets a message naming it; if every host passes, the message is
 * "ok". runcheck returns true either way, so the outcome lives only in the message.
 */
package com.brireria.selftest;

import com.brireria.selftest.client.http.SimpleJsonClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class CheckAcessAmos extends SelfTestCheck {
	private String server;
	private static final String NAME = "name";
	private static final String AMOS = "amos";

	@Override
	public String getName() {
		return "AcessAmos";
	}
	public CheckAcessAmos(String server){
		this.server = server;
	}
	@Override
	public  boolean runcheck(HashMap<String, String> parameter) throws Exception {
		try{
			SimpleJsonClient<List<LinkedHashMap<String, String>>> client = new SimpleJsonClient<List<LinkedHashMap<String, String>>>(server + "/storagedrive");
			List<LinkedHashMap<String, String>> list = client.getResponse();
			ArrayList<String> serverlist = getServerList(list);
			String name = null;
			boolean checkamos = false;	
			for(String row : serverlist){			
				checkamos = (name = checkAccessAmos(row)) != null &&  name.equals(AMOS);
				if(!checkamos){
					this.setMessage("fail error amos " + row + " name " + name);
					break;
				}
			}
			// With an empty server list the loop never runs, checkamos stays false and no message
			// is set.
			if( checkamos){
				this.setMessage("ok");
			}
			return true;
		}catch(Exception ie){
			throw ie;
		}
	}

	private String checkAccessAmos(String ip) throws Exception{
		SimpleJsonClient<HashMap<String, String>> simpleJsonClient = new SimpleJsonClient<HashMap<String, String>>(ip + "/amos/version");
		HashMap<String, String> rs =  simpleJsonClient.getResponse();
		if(simpleJsonClient.getStatuscode() != 200 ){
			return null;
		}
		return rs.get(NAME);
	}
	/**
	 * Drops repeated ips but keeps first-seen order, e.g. a, b, a gives [a, b].
	 */
	private ArrayList<String> getServerList(List<LinkedHashMap<String, String>> list){
		ArrayList<String> serverips =  new ArrayList<String>();
		HashSet<String> set = new HashSet<String>();
		String ip  = null; 
		for(  LinkedHashMap<String, String> row : list ){
			ip = row.get("ip");
			if( set.contains(ip)){
				continue;
			}
			set.add(ip);
			serverips.add(ip);
		}
		return serverips;
	}
	@Override
	public void finish() {
		
	}
	
}
