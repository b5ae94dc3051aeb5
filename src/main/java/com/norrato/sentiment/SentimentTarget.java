package com.norrato.sentiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SentimentTarget is the top-level grouping of all related sentiment information.
 * For each sentiment instance, a SentimentTarget is either found or created
 * using the normalized target string as a unique identifier.
 * </p>
 * A SentimentTarget holds a list of all related SentimentAttributes. Each of these
 * SentimentAttributes groups all instances of similar attribute strings,
 * grouped in turn by the polarity of their sentiment values. This gives a way to determine
 * which instances of a given target relate to similar attributes and display those
 * out in a meaningful way.
 */
public class SentimentTarget {

	final String name;
	final Map<String,SentimentAttribute> attributeMap = new HashMap<String,SentimentAttribute>();
	
	public SentimentTarget(String targetName) {
		this.name = targetName;
	}
	
	public String getName() {
		return name;
	}
	
	public int size() {
		int count = 0;
		for (SentimentAttribute attribute : getAttributes()) {
			count += attribute.size();
		}
		return count;
	}
	
	/**
	 * Returns average score (rounded to nearest int) from all
	 * descendent sentiment instances.
	 */
	public int getScore() {
		List<SentimentAttribute> attributes = getAttributes();
		double total = 0;
		int count = 0;
		for (SentimentAttribute a : attributes) {
			count += a.size();
			total += a.size()*a.getScore();
		}
		if (count == 0) return 0;
		
		return (int)Math.round(total/count);
	}
	
	public List<SentimentAttribute> getAttributes() {
		List<SentimentAttribute> sortedAttributes = new ArrayList<SentimentAttribute>();
		sortedAttributes.addAll(attributeMap.values());
		
		// sort attributes from largest to smallest
		Collections.sort(sortedAttributes, new AttributeSizeComparator());
		return sortedAttributes;
	}
	
	public SentimentAttribute getAttribute(String name) {
		if (!attributeMap.containsKey(name)) {
			attributeMap.put(name, new SentimentAttribute(name));
		}
		return attributeMap.get(name);
	}
	
	@Override
	public String toString() {
		return "{SentimentTarget}:" + name;
	}
	
	static class AttributeSizeComparator implements Comparator<SentimentAttribute> {
		@Override
	    public int compare(SentimentAttribute o1, SentimentAttribute o2) {
	    	int o1Size = o1.size();
	    	int o2Size = o2.size();
	    	
	    	if (o1Size == o2Size) {
	    		// break ties with lexical order
	    		return o1.getName().compareTo(o2.getName());
	    	}
	    	return o2Size < o1Size ? -1 : 1;
	    }
	
	}
}
