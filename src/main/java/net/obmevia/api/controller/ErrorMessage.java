/*
 * Collects error code and message pairs and renders them either as an XML fragment or as a JSON
 * object. Entries keep their insertion order in a list of inner Error objects. Both renderers
 * return an empty string when nothing has been added.
 */
package net.obmevia.api.controller;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ErrorMessage{
	
	private List<Error> errors  = null; 
	
	public ErrorMessage(){
		this.errors = new ArrayList<Error>();
	}
	
	/**
	 * Null or empty messages are dropped silently. The empty check runs first, and "".equals(null)
	 * is false, so a null msg is caught by the second test without a dereference.
	 */
	public void add(String code, String msg){
		if(!("".equals(msg)||msg==null)){
			errors.add(new Error(code, msg));
		}
	}
	
	/**
	 * Stores only the stack frames, one per line, without the exception's own message or cause,
	 * and returns that same text. e must be non-null.
	 */
	public String add(String code, Throwable e){
		StringBuilder sb = new StringBuilder(); 
		for(StackTraceElement s : e.getStackTrace()){
			sb.append(s.toString());
			sb.append("\n");
		}
		errors.add(new Error(code, sb.toString()));
		return sb.toString();
	}
	
	public void clear(){
		errors.clear();
	}
	
	/**
	 * 
	 * @param tag element name wrapping each error
	 * @return the errors as XML, or "" if there are none
	 * <br /><br /> EX:
	 * <Error><Code></Code><Message></Message></Error>
	 * <Error><Code></Code><Message></Message></Error>
	 * <Error><Code></Code><Message></Message></Error>
	 */
	public String convertXML(String tag){
		// Code and message are XML-escaped, but tag is inserted raw, so it must be a valid element
		// name.
		StringBuilder sb = new StringBuilder();
		
		if(errors.isEmpty()){
			return "";
		}
		
		for(Error error : errors){
			sb.append("<"+tag+">");

			sb.append("<Code>"+StringEscapeUtils.escapeXml(error.getCode())+"</Code>"); 
			sb.append("<Message>"+StringEscapeUtils.escapeXml(error.getMessage())+"</Message>");

			sb.append("</"+tag+">");

		}
		
		return sb.toString();
	}

	public String convertJSON(String key){
		StringBuilder sb = new StringBuilder();
		StringBuilder text = new StringBuilder();
		
		if(errors.isEmpty()){
			return "";
		}
		
		// Entries are joined with a comma and a space; for example, key errors with two entries
		// gives { "errors":[{...}, {...}]}. escapeJava escapes the quotes and backslashes inside
		// the string values.
		for(int i=0; i<errors.size(); i++){
			text.append("{\"Code\": \""+StringEscapeUtils.escapeJava(errors.get(i).getCode())+"\", \"Message\": \""+StringEscapeUtils.escapeJava(errors.get(i).getMessage())+"\"}");
			
			if(i<errors.size()-1){
				text.append(", ");
			}
		}
			
		sb.append("{ \""+key+"\":[");
		sb.append(text.toString());
		sb.append("]}");
		
		return sb.toString();
	}
	
	public boolean isEmpty(){
		return errors.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ErrorMessage [\\n error=");
		builder.append(errors);
		builder.append("]");
		return builder.toString();
	}

	
	/**
	 * Holds one code and message pair; the setters let an entry change after it has been added.
	 */
	protected class Error{
		private String code;
		private String message;
		
		public Error(String code, String message){
			this.code = code;
			this.message = message;
		}

		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		
		
	}
	
	
}
