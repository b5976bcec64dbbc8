/*
 * Fetches objects from a server over HTTP and decodes them with Gson, turning every failure into
 * an HttpServiceException that carries one of the configured user-facing messages. getObject and
 * postObject each check the network first, buffer the whole response body through
 * CustomHttpClient, and pass it to responseToObject. That method expects a status marker before
 * the payload: an ok marker is followed by JSON for the requested type, and an error marker by an
 * error code that is looked up in ErrorMessages. The message fields and the compression flag are
 * read on each call, so setters take effect from the next request.
 */
package org.renralor.android.flottainfo.tools;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.TreeMap;

import org.renralor.android.flottainfo.CustomHttpClient;

public class HttpObjectServices {
	private String noNetErrMessage;
	private String netErrMessage;
	private String defaultErrMessage;
	/**
	 * Maps error codes sent by the server to messages; when null, every server error code yields
	 * defaultErrMessage.
	 */
	private ErrorMessages errMessages;
	private CustomHttpClient customHttpClient;
	/**
	 * Passed to CustomHttpClient on each request; the constructor sets it to true.
	 */
	private boolean compressionEnabled;
	private Context context;
	
	public HttpObjectServices (String noNetErrMessage, String netErrMessage, String defaultErrMessage, ErrorMessages errMessages, Context context)
	{
		compressionEnabled = true;
		this.netErrMessage = netErrMessage;
		this.defaultErrMessage = defaultErrMessage;
		this.errMessages = errMessages;
		this.noNetErrMessage = noNetErrMessage;
		this.context = context;
		customHttpClient = new CustomHttpClient();
	}
	

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}


	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}


	public String getNoNetErrMessage() {
		return noNetErrMessage;
	}


	public void setNoNetErrMessage(String noNetErrMessage) {
		this.noNetErrMessage = noNetErrMessage;
	}


	public String getNetErrMessage() {
		return netErrMessage;
	}


	public void setNetErrMessage(String netErrMessage) {
		this.netErrMessage = netErrMessage;
	}


	public String getDefaultErrMessage() {
		return defaultErrMessage;
	}


	public void setDefaultErrMessage(String defaultErrMessage) {
		this.defaultErrMessage = defaultErrMessage;
	}


	public ErrorMessages getErrMessages() {
		return errMessages;
	}


	public void setErrMessages(ErrorMessages errMessages) {
		this.errMessages = errMessages;
	}


	public Object getObject(String url, Type resultType) throws HttpServiceException {
		// No request is made when the device reports no network; the caller gets noNetErrMessage.
		if (!Device.isNetworkAvailable(context)) throw new HttpServiceException(noNetErrMessage);
		StringBuffer buffer;
		try {
			// Any failure of the GET, an IOException included, is reported with defaultErrMessage,
			// while postObject maps IOException to netErrMessage.
			buffer = customHttpClient.executeHttpGetStream(url, compressionEnabled);
			Log.i("HttpObjectServices","get url: "+url);
			Log.i("HttpObjectServices","get compressionEnabled: " + compressionEnabled);
			Log.i("HttpObjectServices","get buffer: "+buffer);				
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpServiceException(defaultErrMessage);
		}
		
		Reader response = new StringReader(buffer.toString());
		return responseToObject(response, resultType);		
	}
	
	public Object postObject(String url, Object postParam, Type resultType) throws HttpServiceException
	{
		if (!Device.isNetworkAvailable(context)) throw new HttpServiceException(noNetErrMessage);
		StringBuffer buffer;
		try {
			Gson gson = new Gson();
			// The request body is the JSON form of postParam; a serialization failure falls into
			// the generic catch and yields defaultErrMessage.
			String postParamStr = gson.toJson(postParam);
			buffer = customHttpClient.executeHttpPostStream(url, postParamStr, compressionEnabled);
			Log.i("HttpObjectServices","post url: "+url);
			Log.i("HttpObjectServices","post compressionEnabled: " + compressionEnabled);
			Log.i("HttpObjectServices","post buffer: "+buffer);				
		} catch (IOException e) {
			throw new HttpServiceException(netErrMessage);
		} catch (Exception e) {
			throw new HttpServiceException(defaultErrMessage);
		}
		
		Reader response = new StringReader(buffer.toString());
		return responseToObject(response, resultType);		
	}
	
	private Object responseToObject(Reader responseContent, Type resultType) throws HttpServiceException
	{
		try {
			int firstChar;
			// Skips leading spaces, carriage returns, line feeds and tabs; reaching the end before
			// any other character means an empty response.
			do {
				firstChar = responseContent.read();
				if (firstChar == -1) {
					Log.e("HttpObjectServices","Response is empty");
					throw new HttpServiceException(defaultErrMessage);
				}
			}
			while (firstChar == 32 || firstChar == 13 || firstChar == 10 || firstChar == 9);
			// The status marker is read in two steps, this '<' and then exactly eight more
			// characters, so an ok response starts with "<<!ok!>> " and an error response with
			// "<<!er!>> ".
			if (firstChar != '<') {
				Log.e("HttpObjectServices","First character invalid: " + firstChar);
				throw new HttpServiceException(defaultErrMessage);
			}
			char[] buf = new char[8];
			int readed = responseContent.read(buf);
			// StringReader returns fewer than eight characters only when the body ends early, so a
			// truncated status is rejected here.
			if (readed < buf.length) {
				Log.e("HttpObjectServices",
						"Bad response: " + new String(buf));
				responseContent.close();
				throw new HttpServiceException(defaultErrMessage);

			}
			Log.d("HttpObjectServices","Response status: " + new String(buf));
			String state = new String(buf);
			if (state.equals("<!ok!>> ")) {
				Gson gson = new Gson();
				Object result;
				try {
					// Gson continues from the reader's current position, right after the status,
					// so the payload is the rest of the body.
					result = gson.fromJson(responseContent,
							resultType);
				} catch (JsonIOException e) {
					e.printStackTrace();
					try {
						responseContent.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					throw new HttpServiceException(netErrMessage);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						responseContent.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					throw new HttpServiceException(defaultErrMessage);

				}
				responseContent.close();
				return result;
			} else if (state.equals("<!er!>> ")) {
				// The rest of the body is read to the end in 1024-character chunks and trimmed;
				// for example a body "<<!er!>> E12\n" gives the code E12 for the lookup.
				StringBuilder builderErrCode = new StringBuilder();
				char[] buffer = new char[1024];
				while (true) {
					readed = responseContent.read(buffer);
					if (readed == -1)
						break;
					builderErrCode.append(new String(buffer, 0, readed));
				}
				responseContent.close();
				String errCode = builderErrCode.toString().trim();
				Log.e("HttpObjectServices","Error code: " + errCode);
				String message = null;
				if (errMessages != null) message = errMessages.get(errCode);
				if (message == null)
					throw new HttpServiceException(defaultErrMessage);
				else throw new HttpServiceException(message);
			} else {
				responseContent.close();
				throw new HttpServiceException(defaultErrMessage);
			}
		} catch (IOException e1) {
			// Read errors map to netErrMessage; the HttpServiceExceptions thrown above are not
			// IOExceptions and pass through unchanged.
			e1.printStackTrace();
			try {
				responseContent.close();
			} catch (Exception e3) {
			}
			throw new HttpServiceException(netErrMessage);
		}		
	}
	
	public static class HttpServiceException extends Exception
	{
		public HttpServiceException (String message)
		{
			super(message);
		}
	}
	
	/**
	 * Server error code to display message, kept in key order by TreeMap.
	 */
	public static class ErrorMessages extends TreeMap<String,String>
	{
	}
	
}
