/*
 * Fetches a URL over HTTP GET with a new Apache client on each call and returns the response body
 * in one of two forms. HttpGetJson reads every line and parses the joined text as a JSON array.
 * HttpGetString keeps only the first line. Both run on the calling thread and share no state. Both
 * report failures only by printing a stack trace.
 */
package com.fenrozo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class HttpAgent {

	/**
	 * Line breaks are dropped while joining the body, which JSON parsing tolerates. Any failure
	 * (network, I/O or a body that is not a JSON array) leaves jsarray null, so callers must check
	 * for null.
	 */
	public  static  JSONArray HttpGetJson(String strUrl) {
		HttpResponse httpResponse;
		HttpClient httpClient = new DefaultHttpClient();
		StringBuilder strBuilder=new StringBuilder();
		JSONArray jsarray = null;
		
		// Only spaces are escaped, e.g. "a b" becomes "a%20b"; other characters that are illegal
		// in a URL are passed through unchanged.
		String str_url = strUrl.replace(" ", "%20");		
		HttpGet httpRequest = new HttpGet(str_url);

		try {
			httpResponse = httpClient.execute(httpRequest);
			BufferedReader reader = new BufferedReader(new 
					InputStreamReader(httpResponse.getEntity().getContent()));
			String sLine=reader.readLine();
			while(sLine!=null){
				strBuilder.append(sLine);
				sLine=reader.readLine();
			}
			jsarray=new JSONArray(strBuilder.toString());// 读完全部行后再解析
		} catch (Exception e) {
		 	e.printStackTrace();
		} 
		return jsarray;
	  } 
	
	/**
	 * Returns "" when the request throws before reading, and null when the body is empty, because
	 * readLine then returns null.
	 */
	public  static  String HttpGetString(String strUrl) {
		HttpResponse httpResponse;
		HttpClient httpClient = new DefaultHttpClient();
		String sReturn = "";
		
		String str_url = strUrl.replace(" ", "%20");		
		HttpGet httpRequest = new HttpGet(str_url);

		try {
			httpResponse = httpClient.execute(httpRequest);
			BufferedReader reader = new BufferedReader(new 
					InputStreamReader(httpResponse.getEntity().getContent()));
			sReturn = reader.readLine();
		} catch (Exception e) {
		 	e.printStackTrace();
		} 
		return sReturn;
	  } 	
}
