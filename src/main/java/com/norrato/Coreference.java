/*
 * Builds a map from each coreference ID to the longest capitalized, non-pronoun mention among the
 * document's entities that share that ID. Entities with ID -1 are left out.
 */
package com.norrato;

import com.google.common.annotations.Beta;
import com.google.common.base.CharMatcher;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Beta
public class Coreference {

    static public Map<Integer,String> computeAntecedents(Document doc) {
        List<Entity> entities = doc.getEntities();
        Multimap<Integer,Entity> corefMap = HashMultimap.create();
        for (Entity entity : entities)
            if (entity.getCorefID() != -1)
                corefMap.put(entity.getCorefID(), entity);
        Map<Integer,String> finalMap = new HashMap<Integer,String>();
        for (Integer key : corefMap.keySet()) {
            String longest = "";
            for (Entity e : corefMap.get(key)) {
                String str = e.asString();
                // indexIn gives -1 when there is no uppercase character, so only strings whose
                // first character is uppercase pass.
                if (CharMatcher.JAVA_UPPER_CASE.indexIn(str) != 0)
                    continue;
                if (e.isPronoun())
                    continue;
                if (str.length() > longest.length())
                    longest = str;
            }
            // An ID whose mentions were all skipped gets no entry.
            if (longest.length() > 0)
                finalMap.put(key,longest);
        }
        return finalMap;
    }

}
