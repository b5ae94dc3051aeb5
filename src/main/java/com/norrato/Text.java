/*
 * Base class for spans of a document's text, each given by a start offset and a character length.
 * asRawString slices the document text, and asString also collapses runs of whitespace.
 * getIntersectingTexts finds the sentences, entities or relation arguments of the same document
 * whose spans overlap this one.
 */
package com.norrato;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Beta
public abstract class Text {

    private final Document document;
    private final int offset;
    private final int len;
	
	public Text(Document document, int offset, int len) {
		this.document = Preconditions.checkNotNull(document);
		this.offset = offset;
		this.len = len;
	}
	
	public Document getDocument() {
        return this.document;
    }
	
	public int getOffset() {
        return this.offset;
    }
	
	public int getCharLength() {
        return this.len;
    }
	
	// normalize and return string
	public String asString() {
        // Each run of whitespace becomes one space, so "New\n  York" gives "New York". Leading or
        // trailing whitespace also becomes a single space rather than being removed.
        return asRawString().replaceAll("\\s\\s*", " ");
    }
	
	public String asRawString() {
        // substring throws if the offset plus the length runs past the end of the text.
        return this.document.getText().substring(getOffset(),
                                                 getOffset() + getCharLength());
    }

	@SuppressWarnings("unchecked")
	public <T extends Text> List<T> getIntersectingTexts(Class<T> type) {
		List<T> candidates;
		if (type == Sentence.class)
			candidates = (List<T>) document.getSentences();
        else if (type == Entity.class)
			candidates = (List<T>) document.getEntities();
        else if (type == RelationArg.class) {
			candidates = new ArrayList<T>();
			for (Relation relation : document.getRelations())
                candidates.addAll((Collection<? extends T>) relation.getArgs());
        } else {
            throw new IllegalArgumentException("Unrecognized type: " + type);
        }
		// A candidate matches if it covers this span's start, covers its end, or lies inside it.
		// For this span at [5,9), the spans [3,6), [8,12) and [6,7) all match. A candidate list of
		// this span's own type includes this span, so it matches itself.
		List<T> matches = new ArrayList<T>();
		for (T candidate : candidates) {
			int cstart = candidate.getOffset();
			int cend = cstart + candidate.getCharLength();
			int mstart = this.getOffset();
			int mend = mstart + this.getCharLength();
			
			// Spans are half-open, so spans that only touch don't match. A candidate at [0,5)
			// does not match this at [5,9) because cend 5 is not > mstart 5.
			if (cstart <= mstart && cend > mstart)
				matches.add(candidate);
            else if (cstart < mend && cend >= mend)
				matches.add(candidate);
            else if (cstart >= mstart && cend <= mend)
				matches.add(candidate);
        }
		return matches;
	}

}
