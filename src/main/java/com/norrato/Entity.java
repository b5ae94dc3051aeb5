/*
 * A span of document text tagged with an entity type, a coreference ID that is -1 when none was
 * given, a pronoun flag and a list of link strings.
 */
package com.norrato;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.util.List;

@Beta
public class Entity extends Text {
	
	private final String type;
	private final int corefID;
	private final boolean pronoun;
    private final List<String> links;
	
	
    public Entity(Document document, String type, int offset,
                  int len, int corefID, boolean pronoun, List<String> links) {
		super(document, offset, len);
		this.type = Preconditions.checkNotNull(type);
		this.corefID = corefID;
		this.pronoun = pronoun;
        // toString calls links.size(), so links must not be null.
        this.links = links;
	}
	
	public String getType() {
		return this.type;
	}
	
	public int getCorefID() {
		return this.corefID;
	}

	public boolean isPronoun() {
		return this.pronoun;
	}

    public List<String> getLinks() {
        return this.links;
    }

	/**
	 * Renders the type, the normalized text and each link. With no links the result is, for
	 * example, Entity:<PERSON, John Smith>.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Entity:<");
		builder.append(getType());
		builder.append(", ");
		builder.append(asString());
        if (links.size() > 0)
            for (String link : links) {
                builder.append(", ");
                builder.append(link);
            }
		builder.append(">");
		return builder.toString();
	}
	
}
