/*
 * Holds one parsed document: its text, hash, URL, version and metadata, plus the sentences,
 * entities and relations built from JSON arrays by the parser's loaders. Each loader receives this
 * document, so every span it builds is tied to this document's text. Coreference data is computed
 * on the first call to hasCoref or getCanonicalForm and reused after that.
 */
package com.norrato;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@Beta
public class Document {

	private final String text;
	private final String dochash;
	private final String url;
	private final String version;
    private final Map<String,String> metadata;
	private final List<Entity> entities;
	private final List<Relation> relations;
	private final List<Sentence> sentences;
	private Map<Integer,String> corefMap;

    public Document(String text, String dochash, String url, String version,
                    ImmutableMap<String,String> metadata, JSONArray jsonSentences,
                    JSONArray jsonEntities,JSONArray jsonRelations) {
		this.text = Preconditions.checkNotNull(text);
		this.dochash = Preconditions.checkNotNull(dochash);
		this.url = Preconditions.checkNotNull(url);
		this.version = version;
        this.metadata = Preconditions.checkNotNull(metadata);
		// Each loader is an iterator over its JSON array. copyOf drains it into an immutable list,
		// so a malformed element makes this constructor throw.
		this.sentences = ImmutableList.copyOf(new NorratoJSONParser.SentenceLoader(jsonSentences, this));
		this.entities = ImmutableList.copyOf(new NorratoJSONParser.EntityLoader(jsonEntities, this));
		this.relations = ImmutableList.copyOf(new NorratoJSONParser.RelationLoader(jsonRelations, this));
	}

	public String getText() {
		return this.text;
	}

	public String getDocHash() {
		return this.dochash;
	}

	public String getURL() {
		return this.url;
	}

	/**
	 * Returns null for a key the metadata does not contain.
	 */
	public String getMetaData(String key) {
		return this.metadata.get(key);
	}

	public List<Entity> getEntities() {
		return this.entities;
	}


	public List<Relation> getRelations() {
		return this.relations;
	}

	public List<Sentence> getSentences() {
		return this.sentences;
	}

	public boolean hasCoref(Integer id) {
		initCorefMap();
		return corefMap.containsKey(id);
	}

	public String getCanonicalForm(Integer id) {
		initCorefMap();
		// Returns null for an ID that has no entry, such as -1 or an ID whose mentions were all
		// pronouns or lowercase.
		return corefMap.get(id);
	}

	/**
	 * The map is built from getEntities on the first call and kept for every later call.
	 */
	private void initCorefMap() {
		if (corefMap == null)
			corefMap = Coreference.computeAntecedents(this);
	}
	
}
