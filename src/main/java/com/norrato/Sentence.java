/*
 * A sentence span whose skipped flag is set when its JSON object had a "skipped" key. toString
 * marks such a sentence with a trailing dagger.
 */
package com.norrato;

import com.google.common.annotations.Beta;

@Beta
public class Sentence extends Text {

	private final boolean skipped;
	
	public Sentence(Document document, int offset, int len, boolean skipped) {
		super(document,offset,len);
		this.skipped = skipped;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Sentence:<");
		builder.append(asString());
		if (this.skipped)
			builder.append("†");
		builder.append(">");
		return builder.toString();
	}
}
