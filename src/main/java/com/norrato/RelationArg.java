/*
 * A span of document text that fills a named role in a relation, with a coreference ID that is -1
 * when the JSON gave none. getType returns the role.
 */
package com.norrato;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

@Beta
public class RelationArg extends Text {

	private final String role;
	private final int corefID;
	
	public RelationArg(Document document, String role, int offset, int len, int corefID) {
		super(document,offset,len);
		this.role = Preconditions.checkNotNull(role);
		this.corefID = corefID;
	}
	
	public String getType() {
		return this.role;
	}
	
	public int getCorefID() {
		return this.corefID;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RelationArg:<");
		builder.append(this.getType());
		builder.append(", ");
		builder.append(asString());
		builder.append(">: ");
		return builder.toString();
	}
	
}
