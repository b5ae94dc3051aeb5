/*
 * A typed relation within a document that holds its arguments in the order given by the JSON
 * "args" array. Iterating a Relation walks those arguments.
 */
package com.norrato;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

@Beta
public class Relation implements Iterable<RelationArg> {

	private final Document document;
	private final String type;
	private final List<RelationArg> args;
	
	public Relation(Document document, String type, ImmutableList<RelationArg> args) {
		this.document = Preconditions.checkNotNull(document);
		this.type = Preconditions.checkNotNull(type);
		this.args = Preconditions.checkNotNull(args);
	}

	
	public Document getDocument() {
		return this.document;
	}
	
	public String getType() {
		return this.type;
	}
	
	public List<RelationArg> getArgs() {
		return this.args;
	}

	public Iterator<RelationArg> iterator() {
		return getArgs().iterator();
	}
	
	/**
	 * Joins the arguments' own strings with ", " after the type. For example, two args give
	 * Relation:<T>: RelationArg:<r1, a>: , RelationArg:<r2, b>:
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Relation:<");
		builder.append(getType());
		builder.append(">: ");
		for (int i = 0; i < this.args.size(); i++) {
			builder.append(this.args.get(i));
			if (i != this.args.size()-1) {
				builder.append(", ");
			}
		}
		return builder.toString();
	}

}
