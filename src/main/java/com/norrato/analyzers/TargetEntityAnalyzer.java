package com.norrato.analyzers;

import com.norrato.Document;
import com.norrato.Entity;
import com.norrato.Relation;
import com.norrato.RelationArg;

import java.io.IOException;
import java.util.Arrays;

/**
 * Processes one or more JSON records and counts the instances of a target
 * entity and the relations it takes part in.
 * 
 * Prints out each relation that mentions the target, followed by the
 * page on which it occurred.
 */
public class TargetEntityAnalyzer extends AbstractAnalyzer {
	private final String targetEntity;
	private int totalPages = 0;
	private int numInstances = 0;
	private int numRelations = 0;

	public TargetEntityAnalyzer(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	/**
	 * Process one document.
	 */
	@Override
	void analyze(Document d) {
		totalPages++;
		for (Entity entity : d.getEntities()) {
			// Only entities in a coreference chain are counted, matched by case-insensitive
			// substring on the canonical form.
			int id = entity.getCorefID();
			if (d.hasCoref(id)) {
				String text = d.getCanonicalForm(id);
				if (text.toLowerCase().contains(targetEntity.toLowerCase())) {
					numInstances++;
				}
			}
		}
		for (Relation relation : d.getRelations()) {
			for(RelationArg arg : relation.getArgs()){
				int id = arg.getCorefID();
				// A relation is counted and printed once, at its first matching argument. The
				// canonical form is checked only when the surface text does not match.
				if( arg.asString().toLowerCase().contains(targetEntity.toLowerCase())) {
					numRelations++;
					printRelation(relation);
					break;
				} else if( d.hasCoref(id)){
					String text = d.getCanonicalForm(id);
					if(text.toLowerCase().contains(targetEntity.toLowerCase())){
						numRelations++;
						printRelation(relation);
						break;
					}
				}
			}
		}
	}

	private void printRelation(Relation relation) {
		StringBuilder sb = new StringBuilder();
		sb.append(relation.getType().toUpperCase());
		
		// Predicate args are printed first, then the rest, then the URL, for example
		// "GENERIC\tPRED::buy\tROLE1::x\t<url>".
		for(RelationArg arg : relation.getArgs()){
			if(arg.getType().equalsIgnoreCase("PRED")){
				appendArg(sb, arg);
			}
		}
		for(RelationArg arg : relation.getArgs()){
			if(!arg.getType().equalsIgnoreCase("PRED")){
				appendArg(sb, arg);
			}
		}
		sb.append("\t");
		sb.append(relation.getDocument().getURL());
		System.out.println(sb);
	}

	private void appendArg(StringBuilder sb, RelationArg arg) {
		sb.append("\t");
		sb.append(arg.getType().toUpperCase());
		sb.append("::");
		sb.append(arg.asString());
	}

	/**
	 * Called after all documents have been processed.
	 */
	@Override
	void summarize() {
		System.out.println();
		System.out.println("Analyzed " + totalPages + " norrato results");
		System.out.println("Found " + numInstances + " instances of " + targetEntity);
		System.out.println("Found " + numRelations + " relations with " + targetEntity);
	}

	public static void main(String[] args) throws IOException {
		// The first argument is the target, and the remaining ones are JSON files. With no
		// arguments, args[0] throws.
		String targetEntity = args[0];
		process(Arrays.copyOfRange(args, 1, args.length), new TargetEntityAnalyzer(targetEntity));
	}
}
