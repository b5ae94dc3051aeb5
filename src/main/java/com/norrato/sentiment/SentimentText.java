package com.norrato.sentiment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds all the information necessary to fully explore an individual
 * instance of a particular sentiment value.
 * </p>
 * Loads individual JSON object into easier-to-use object.
 * Here is a sample object that it parses:
<pre><code>
    { "date": "2012-07-02T20:00:00Z",
      "docid": "1:http://news.example/ibm-earnings/",
      "targetContextType": "AEC",
      "sentenceString": "First, the performance by IBM’s hardware businesses, which are \"packaged\" together in the Systems & Technology Group, was wretched.",
      "attributeString": "performance",
      "score": -30,
      "normalizedAttributeString": "performance",
      "isTargetAttribute": false,
      "normalizedTargetString": "ibm",
      "htmlSentenceString": "First, the performance by <span style=\"color:red\">IBM</span>’s hardware businesses, which are \"packaged\" together in the Systems &amp; Technology Group, was wretched.",
      "targetString": "IBM",
      "polarity": "NEGATIVE",
      "contentType": "NEWS",
      "languageString": "eng",
      "sentimentString": "WRETCHED"
    }
</code></pre>
*/
public class SentimentText {

	private final String sentimentString;
	private final String polarity;
	private final Integer score;
	private final String attributeString;
	private final String normalizedAttributeString;
	private final boolean isTargetAttribute;
	private final String targetString;
	private final String normalizedTargetString;
	private final String targetContextType;
	private final String sentenceString;
	private final String htmlSentenceString;
	private final String docid;
	private final String contentType;
	private final String date;
	
	private static final String SENTIMENT_STRING = "sentimentString";
	private static final String POLARITY = "polarity";
	private static final String SCORE = "score";
	private static final String ATTRIBUTE_STRING = "attributeString";
	private static final String NORMALIZED_TARGET_STRING = "normalizedTargetString";
	private static final String IS_TARGET_ATTRIBUTE = "isTargetAttribute";
	private static final String TARGET_STRING = "targetString";
	private static final String NORMALIZED_ATTRIBUTE_STRING = "normalizedAttributeString";
	private static final String TARGET_CONTEXT_TYPE = "targetContextType";
	private static final String SENTENCE_STRING = "sentenceString";
	private static final String HTML_SENTENCE_STRING = "htmlSentenceString";
	private static final String DOCID = "docid";
	private static final String CONTENT_TYPE = "contentType";
	private static final String DATE = "date";
	
	/**
	 * Loads a single SentimentText from a JSON object.
	 * @param jsonObject A complete JSON sentiment object
	 * 	for a single sentiment instance.  
	 */
	public SentimentText(JSONObject jsonObject) throws JSONException {	
		this(jsonObject.getString(SENTIMENT_STRING),
				jsonObject.getString(POLARITY),
				jsonObject.getInt(SCORE),
				jsonObject.getString(ATTRIBUTE_STRING),
				jsonObject.getString(NORMALIZED_ATTRIBUTE_STRING),
				jsonObject.getBoolean(IS_TARGET_ATTRIBUTE),
				jsonObject.getString(TARGET_STRING),
				jsonObject.getString(NORMALIZED_TARGET_STRING),
				jsonObject.getString(TARGET_CONTEXT_TYPE),
				jsonObject.getString(SENTENCE_STRING),
				jsonObject.getString(HTML_SENTENCE_STRING),
				jsonObject.getString(DOCID),
				jsonObject.getString(CONTENT_TYPE),
				jsonObject.getString(DATE)
				);
	}
	
	private SentimentText(String sentimentString, String polarity, Integer score, 
			String attributeString, String normalizedAttributeString,
			boolean isTargetAttribute, String targetString, String normalizedTargetString, 
			String targetContextType, String sentenceString, String htmlSentenceString,
			String docid, String contentType, String date) {
		
		this.sentimentString = sentimentString;
		this.polarity = polarity;
		this.score = score;
		this.attributeString = attributeString;
		
		this.normalizedAttributeString = normalizedAttributeString;
		this.isTargetAttribute = isTargetAttribute;	
		
		this.targetString = targetString;
		this.normalizedTargetString = normalizedTargetString;
		this.targetContextType = targetContextType;
		this.sentenceString = sentenceString;
		this.htmlSentenceString = htmlSentenceString;
		this.docid = docid;
		this.contentType = contentType;
		this.date = date;
	}
	
	
	public String getAttributeString() {
		return attributeString;
	}

	public String getContentType() {
		return contentType;
	}

	public String getDate() {
		return date;
	}

	public String getDocid() {
		return docid;
	}

	public String getHtmlSentenceString() {
		return htmlSentenceString;
	}

	public boolean isIsTargetAttribute() {
		return isTargetAttribute;
	}

	public String getNormalizedAttributeString() {
		return normalizedAttributeString;
	}

	public String getNormalizedTargetString() {
		return normalizedTargetString;
	}

	public String getPolarity() {
		return polarity;
	}

	public Integer getScore() {
		return score;
	}

	public String getSentenceString() {
		return sentenceString;
	}

	public String getSentimentString() {
		return sentimentString;
	}

	public String getTargetContextType() {
		return targetContextType;
	}

	public String getTargetString() {
		return targetString;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SentimentInstance");
		sb.append("\n  targ  : ").append(targetString);
		sb.append(" (").append(normalizedTargetString).append(")");
		sb.append("\n  value : ").append(sentimentString);
		sb.append(" (").append(polarity).append(")");
		sb.append("\n  attr  : ").append(attributeString);
		sb.append(" (").append(normalizedAttributeString).append(")");
		sb.append("\n  sent  : ").append(sentenceString);
		
		return sb.toString();
	}
}
