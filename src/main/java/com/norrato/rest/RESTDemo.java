/*
 * For each command-line argument, this builds a request to a JSON text-processing service, runs
 * it, and prints what comes back. A path to an existing file becomes a multipart POST that uploads
 * the file. Text starting with "http" becomes a GET that passes that address as a query parameter.
 * Both kinds of request go through one shared HttpClient. A 200 response body is gunzipped and
 * parsed into documents, and each document's URL, text, entities and relations are written to
 * standard output. A failure on one argument is logged, and the loop moves on to the next
 * argument.
 */
package com.norrato.rest;

import com.norrato.Document;
import com.norrato.Entity;
import com.norrato.NorratoJSONParser;
import com.norrato.Relation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartBase;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class RESTDemo {

	/**
	 * Default endpoint; main lets the system property norrato.server replace it.
	 */
	private static final String NORRATO_SERVER_LOCATION = "http://rest.norrato.com/norrato/json/";
	
	// Replace this with your own api_key when available
	private static final String API_KEY = null; 
       
	private static final Logger log = Logger.getLogger(RESTDemo.class.getName());

	/**
	 * Created on the first call to getClient and reused for every later request.
	 */
	private static HttpClient httpClient;

	public static void main(String[] args) throws URISyntaxException {

		URI norratoServerURI = new URI(System.getProperty("norrato.server", NORRATO_SERVER_LOCATION));
		for (String inputPlace : args) {
			try {
				// A null result means the input was neither an existing file nor an http address.
				HttpMethodBase norratoRequest = getNorratoRequest(norratoServerURI, inputPlace);
				if (norratoRequest == null) {
					log.log(Level.WARNING, "Could not handle request for : {0}", inputPlace);
					continue;
				}
				InputStream norratoResults = fetchHttpRequest(norratoRequest);
				outputNorratoResults(norratoResults, System.out);
			} catch (Exception exception) {
				log.log(Level.WARNING, "Error processing input: {0}", inputPlace);
				log.log(Level.WARNING, "Error:", exception);
			}
		}
	}

	public static HttpMethodBase getNorratoRequest(URI norratoURI, String input)
		throws FileNotFoundException, IOException, URISyntaxException 
	{
		// The file check runs first, so a local file whose name starts with "http" is uploaded,
		// not fetched as an address.
		if (new File(input).exists()) {
			return getNorratoProcessFileRequest(norratoURI, new File(input));
		} else if (input.startsWith("http")) {
			return getNorratoProcessURLRequest(norratoURI, input);
		} else {
			return null;
		}
	}

	public static GetMethod getNorratoProcessURLRequest(
		URI norratoURI, String urlToProcess)
		throws IOException, URISyntaxException {

		String urlWithArguments;
		// the processed url is a query parameter value, so it must be encoded
		String encodedUrlToProcess = URLEncoder.encode(urlToProcess, "UTF-8");
		if (API_KEY == null) {
			urlWithArguments = String.format("%s?output_format=JSON&url=%s", norratoURI, encodedUrlToProcess);
		} else {
			urlWithArguments = String.format("%s?output_format=JSON&api_key=%s&url=%s", norratoURI, API_KEY, encodedUrlToProcess);
		}
		// Going through URL and then URI checks the assembled string's syntax. A malformed string
		// throws instead of producing a GET.
		URI uriWithInputURL = new URL(urlWithArguments).toURI();
		GetMethod getMethod = new GetMethod(uriWithInputURL.toString());
		getMethod.addRequestHeader("Accept-Encoding", "gzip");
		return getMethod;
	}

	private static PostMethod getNorratoProcessFileRequest(URI norratoURI, File file)
		throws FileNotFoundException 
	{
		PostMethod postMethod;
		// FilePart opens the file at this point and throws FileNotFoundException if it cannot be
		// read. The part is named "content", which the formids part below refers to.
		PartBase filePart = new FilePart("content", file, "multipart/form-data", null);

		ArrayList<Part> message = new ArrayList<Part>();
		message.add(filePart);
		message.add(new StringPart("formids", "content"));			// we only have one content blob in the POST
		message.add(new StringPart("output_format", "JSON"));
		if (API_KEY != null) 
		{
			message.add(new StringPart("api_key", API_KEY));
		}
		Part[] messageArray = message.toArray(new Part[0]);

		postMethod = new PostMethod(norratoURI.toString());
		postMethod.setRequestEntity(new MultipartRequestEntity(messageArray, postMethod.getParams()));
		postMethod.addRequestHeader("Accept-Encoding", "gzip");
		return postMethod;
	}

	/**
	 * getException returns the wrapped cause only when the two-argument constructor was used;
	 * otherwise it returns null.
	 */
	public static class BadInputException extends Exception {

		private Exception e;

		public BadInputException(String msg) {
			super(msg);
		}

		public BadInputException(String msg, Exception e) {
			super(msg, e);
			this.e = e;
		}

		public Exception getException() {
			return e;
		}
	}

	private static InputStream fetchHttpRequest(HttpMethodBase method)
		throws BadInputException 
	{
		try {
			// Any status other than 200, including redirects and other 2xx codes, is reported as a
			// BadInputException.
			int statusCode = getClient().executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				log.log(Level.SEVERE, "Method failed: {0}", method.getStatusLine());
				throw new BadInputException("webpage status " + HttpStatus.getStatusText(statusCode) + "(" + statusCode + ")");
			}
			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "HTTP response charset: {0}", method.getResponseCharSet());
			}

			// getResponseBody reads the whole body into memory before the finally block releases
			// the connection. That keeps the returned stream valid afterwards. The body must be
			// gzip data; otherwise the GZIPInputStream constructor throws IOException, which is
			// rethrown as a transport error.
			return new GZIPInputStream(new ByteArrayInputStream(method.getResponseBody()));
		} catch (HttpException e) {
			throw new BadInputException("Fatal protocol violation " + e.getMessage(), e);
		} catch (IOException e) {
			throw new BadInputException("Fatal transport error " + e.getMessage(), e);
		} finally {
			method.releaseConnection();
		}
	}

	private static HttpClient getClient() {
		if (httpClient == null) {
			// Raising the library's log level to SEVERE hides its lower-level messages. This runs
			// only when the client is first created.
			Logger logger = Logger.getLogger("org.apache.commons.httpclient");
			logger.setLevel(Level.SEVERE);
			httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		}
		return httpClient;
	}
	
	private static void outputNorratoResults(InputStream norratoResultStream, Appendable appendable)
			throws IOException {
			
			// No charset is given, so the decompressed bytes are decoded with the platform default
			// charset.
			Readable jsonReadable = new InputStreamReader(norratoResultStream);
			NorratoJSONParser jsonParser = new NorratoJSONParser(jsonReadable);
			
			for (Document document : jsonParser) {
				appendable.append("Document: " + document.getURL() + "\n");
				appendable.append("Text:\n" + document.getText() + "\n");
				
				appendable.append("  Entities: \n");
				for (Entity entity : document.getEntities()) {
					appendable.append("    " + entity + "\n");
				}
				
				appendable.append("  Relations: \n");
				for (Relation relation : document.getRelations()) {
					appendable.append("    " + relation + "\n");
				}
			}
		}
}
