/*
 * Collects page, character and entity totals across all parsed documents and prints them, then a
 * table of entity types, once processing ends. Each analyze call raises the running totals and
 * records how often each instance text occurs under its entity type. summarize orders the types by
 * frequency and uses TypeRow to pair each type with its most common instance.
 */
package com.norrato.analyzers;

import com.norrato.Document;
import com.norrato.Entity;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one or more Norrato JSON result files and summarizes some statistics.
 */
public class EntityCountAnalyzer extends AbstractAnalyzer {
	/**
	 * Running totals over every analyzed document; the character total is a long because it sums
	 * text lengths across all pages.
	 */
	private int totalPages;
    private long totalContentChars;
    private int totalEntities;
    private final Multiset<String> typeCounts = HashMultiset.create();
    /**
     * Holds one instance multiset per entity type; an entry is created exactly when a type first
     * enters typeCounts, so every type counted there has one here.
     */
    private final Map<String, Multiset<String>> typeToInstanceCounts = new HashMap<String, Multiset<String>>();

    /**
     * Process one document.
     */
    @Override
    void analyze(Document document) {
        totalPages++;
        totalContentChars += document.getText().length();

        for (Entity entity : document.getEntities()) {
            totalEntities++;

            String type = entity.getType();

            // Must run before typeCounts.add, because afterwards contains would already be true
            // and the type's instance multiset would never be created.
            if (!typeCounts.contains(type)) {
                typeToInstanceCounts.put(type, HashMultiset.<String>create());
            }

            typeCounts.add(type);

            // Mentions in a coreference chain are counted under the chain's canonical form, so
            // different mentions of one thing add to a single instance.
            String text = document.hasCoref(entity.getCorefID()) ? document.getCanonicalForm(entity.getCorefID()) : entity.asString();
            Multiset<String> instances = typeToInstanceCounts.get(type);
            instances.add(text);
        }
    }

    private class TypeRow implements Function<Multiset.Entry<String>, String> {
        @Override
        public String apply(Multiset.Entry<String> entry) {
            String type = entry.getElement();
            int typeFreq = entry.getCount();

            // Picks the instance with the highest count inside this type's own multiset.
            Multiset.Entry<String> mostCommon = new CountComparator<String>().max(typeToInstanceCounts.get(entry.getElement()).entrySet());
            return String.format("%-24s %,10d %40s %,10d", type, typeFreq, mostCommon.getElement(), mostCommon.getCount());
        }
    }

    /**
     * Called after all documents have been processed.
     */
    @Override
    void summarize() {
        System.out.format("Total number of...  pages: %,d  content chars: %,d  entities: %,d\n", totalPages, totalContentChars, totalEntities);
        // With zero pages both averages divide zero by zero in double arithmetic and print NaN
        // instead of throwing.
        System.out.format("Average page:  content chars: %,.1f entities: %,.1f\n\n", (double)totalContentChars / totalPages, (double)totalEntities / totalPages);

        String header = String.format("%-24s %10s %40s %10s", "TYPE", "TYPE_FREQ", "INSTANCE", "INSTANCE_FREQ");
        System.out.println(header);

        // CountComparator orders by count ascending, so the least frequent type is printed first
        // and the most frequent last.
        ImmutableList<Multiset.Entry<String>> byTypeFreq = new CountComparator<String>().immutableSortedCopy(typeCounts.entrySet());
        String rows = Joiner.on("\n").join(Iterables.transform(byTypeFreq, new TypeRow()));
        System.out.println(rows);
    }

    /**
     * Prints entity statistics for the given JSON files.
     */
    public static void main(String args[]) throws IOException {
        process(args, new EntityCountAnalyzer());
    }
}
