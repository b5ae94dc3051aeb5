package com.norrato.sentiment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility class containing useful methods for loading and dealing with Sentiment data
 */
public class SentimentLoadingUtils {
	
	/**
	 * Takes the incoming inputstream and generates a list of SentimentText objects.
	 * Expects a valid JSON object on each line, in UTF-8. This should be used with care with
	 * large files because it loads all the objects at once.
	 * </p>
	 * Note: This stream is not closed -- this is the responsibility of the caller.
	 */
	public static List<SentimentText> loadJSONFile(InputStream istream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(istream, StandardCharsets.UTF_8));
		String line;
		List<SentimentText> instances = new ArrayList<SentimentText>();
		while (true) {
			line = bufferedReader.readLine();
			if (line == null) {
				break;
			}
			line = line.trim();
			if (!line.startsWith("{")) {
				System.err.println("invalid line: " + line);
				continue;
			}
			try {
				JSONTokener stream = new JSONTokener(line);
				while (stream.more()) {
					JSONObject jsonObject = (JSONObject)stream.nextValue();
					SentimentText si = new SentimentText(jsonObject);
					instances.add(si);
				}
			}
			catch (JSONException ex) {
				System.err.println("error with line: " + line);
				System.err.println(ex);
			}
		}
		return instances;
	}
	
	/**
	 * Creates single SentimentTarget object for all SentimentText objects related to it
	 * Loads incoming list of SentimentText and groups them in a hierarchical format
	 * with a single SentimentTarget object at the top-most level.
	 */
	public static Map<String, SentimentTarget> createSentimentTargets(List<SentimentText> allSentimentTexts) {
		Map<String, SentimentTarget> targetMap = new TreeMap<String, SentimentTarget>();
		
		for (SentimentText sentimentText : allSentimentTexts) {
			
			String targetKey = sentimentText.getNormalizedTargetString();
			SentimentTarget singleTarget = targetMap.get(targetKey);
			if (singleTarget == null) {
				singleTarget = new SentimentTarget(targetKey);
				targetMap.put(targetKey, singleTarget);
			}
			
			String attributeKey = sentimentText.getNormalizedAttributeString();	
			// getAttribute creates the SentimentAttribute if it doesn't exist
			SentimentAttribute attribute = singleTarget.getAttribute(attributeKey);
			attribute.addInstance(sentimentText);
		}
		
		return targetMap;
	}
	
	public static Collection<SentimentTarget> getSentimentTargetsFromFilenames(String[] args) throws IOException {
		
		List<SentimentText> allSentimentTexts = new ArrayList<SentimentText>();
		
		for (String filename : args) {
			InputStream iStream = new FileInputStream(filename);
			try {
				List<SentimentText> fileInstances = loadJSONFile(iStream);
				allSentimentTexts.addAll(fileInstances);
			} finally {
				iStream.close();
			}
		}
		
		Map<String, SentimentTarget> sentimentTargets = 
			createSentimentTargets(allSentimentTexts);
		
		return sentimentTargets.values();
	}
}
