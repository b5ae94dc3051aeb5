package com.norrato.sentiment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds all the information for a particular sentiment attribute.
 * It holds the list of instances of this particular attribute, grouped
 * by the polarity of the sentiments related to this attribute.
 */
public class SentimentAttribute {

	private static final String POSITIVE_POLARITY = "POSITIVE";
	private static final String NEGATIVE_POLARITY = "NEGATIVE";
	
	final String name;
	final Map<String,List<SentimentText>> polarityToInstances 
		= new HashMap<String,List<SentimentText>>();
	
	public SentimentAttribute(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public int size() {
		int count = 0;
		for (List<SentimentText> list : polarityToInstances.values()) {
			count += list.size();
		}
		return count;
	}
	
	/**
	 * Returns average score from all sentiment instances related this attribute.
	 */
	public double getScore() {
		int count = 0;
		int sum = 0;
		for (List<SentimentText> list : polarityToInstances.values()) {
			// compute total score
			count += list.size();
			for (SentimentText st : list) {
				sum += st.getScore().intValue();
			}
		}
		
		return 1.0*sum/count;
	}
	
	public void addInstance(SentimentText instance) {
		String polarity = instance.getPolarity();
		List<SentimentText> sentimentsForPolarity = polarityToInstances.get(polarity);
		if (sentimentsForPolarity == null) {
			sentimentsForPolarity = new ArrayList<SentimentText>();
			polarityToInstances.put(polarity, sentimentsForPolarity);
		}
		sentimentsForPolarity.add(instance);
	}
	
	/**
	 * Return list containing all of the sentiment texts related to this attribute
	 */
	public List<SentimentText> getInstances() {
		List<SentimentText> instances = new ArrayList<SentimentText>();
		for (List<SentimentText> list : polarityToInstances.values()) {
			instances.addAll(list);
		}
		return instances;
	}
	
	public List<SentimentText> getPositiveSentiments() {
		List<SentimentText> sentiments = polarityToInstances.get(POSITIVE_POLARITY);
		if (sentiments == null) {
			sentiments = new ArrayList<SentimentText>();
		}
		return sentiments;
	}
	
	public List<SentimentText> getNegativeSentiments() {
		List<SentimentText> sentiments = polarityToInstances.get(NEGATIVE_POLARITY);
		if (sentiments == null) {
			sentiments = new ArrayList<SentimentText>();
		}
		return sentiments;
	}
}
