/*
 * Reads a character stream holding a sequence of JSON documents, each ending on a line that is
 * exactly "}", and yields one Document per object. iterator wraps a line-based JSONLoader in a
 * lazy transform through JSONToDocument, which reads the "Document" header, the metadata, and the
 * sentence, entity and relation arrays. The Document constructor then drives the three nested
 * loaders. Each loader is an AbstractIterator that walks its JSON array by index and builds spans
 * tied to that document. JSON errors are rethrown unchecked, and a missing text field yields null
 * instead of a Document.
 */
package com.norrato;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.io.ByteStreams;
import com.google.common.io.LineReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NorratoJSONParser implements Iterable<Document> {

	private final Readable readable;
	
	public NorratoJSONParser(Readable readable) {
		this.readable = Preconditions.checkNotNull(readable);
	}

	/**
	 * i starts at -1 and is pre-incremented, so the first computeNext reads index 0, and endOfData
	 * is returned once i reaches the array length.
	 */
	protected static class SentenceLoader extends AbstractIterator<Sentence> {
		
		private final JSONArray sentences;
		private final Document document;
		private int i = -1;
		
		SentenceLoader(JSONArray sentences, Document document) {
			this.sentences = sentences;
			this.document = document;
		}
		
		protected Sentence computeNext() {
			if (++i < sentences.length()) {
				try {
					JSONObject jsonSentence = sentences.getJSONObject(i);
					int start = jsonSentence.getInt("offset");
					int len = jsonSentence.getInt("len");
					// Only the presence of "skipped" matters and its value is ignored, so
					// "skipped": false still marks the sentence as skipped.
					boolean skipped = jsonSentence.has("skipped");
					return new Sentence(document,start,len,skipped);
				} catch (JSONException je) {
					throw Throwables.propagate(je);
				}
			} else {
				return endOfData();
			}
		}
	}

	protected static class EntityLoader extends AbstractIterator<Entity> {
		
		private final JSONArray entities;
		private final Document document;
		private int i = -1;
		
		EntityLoader(JSONArray entities, Document document) {
			this.entities = entities;
			this.document = document;
		}
		
		protected Entity computeNext() {
			if (++this.i < this.entities.length()) {
				try {
					JSONObject jsonEntity = this.entities.getJSONObject(this.i);
					int start = jsonEntity.getInt("offset");
					int len = jsonEntity.getInt("len");
					String type = jsonEntity.getString("type");
					// An entity without an "id" gets -1, which Coreference treats as belonging to
					// no group.
					int id = jsonEntity.has("id") ? jsonEntity.getInt("id") : -1;
					boolean pronoun = false;
					// Only the string values "true" or "pronoun" set the flag; any other value
					// leaves it false.
					if (jsonEntity.has("pronoun")) {
						String p = jsonEntity.getString("pronoun");
						if (p.equals("true") || p.equals("pronoun"))
							pronoun = true;
					}
                    // A missing "links" field gives an empty list, never null, which
                    // Entity.toString relies on.
                    ArrayList<String> links = new ArrayList<String>();
                    if (jsonEntity.has("links")) {
                        JSONArray array = jsonEntity.getJSONArray("links");
                        for (int j = 0; j < array.length(); j++)
                            links.add(array.getString(j));
                    }
					return new Entity(document,type,start,len,id,pronoun,links);
				} catch (JSONException je) {
					throw Throwables.propagate(je);
				}
			} else {
				return endOfData();
			}
		}
	}
	
	protected static class RelationLoader extends AbstractIterator<Relation> {

		private final JSONArray relations;
		private final Document document;
		private int i = -1;

		RelationLoader(JSONArray relationObjs, Document document) {
			this.relations = relationObjs;
			this.document = document;
		}

		protected Relation computeNext() {
			if (++i < relations.length()) {
				try {
					JSONObject relationObj = relations.getJSONObject(this.i);
					String type = relationObj.getString("type");
					JSONArray jsonArgs = relationObj.getJSONArray("args");
					ImmutableList.Builder<RelationArg> args = ImmutableList.builder();
					for (int j = 0; j < jsonArgs.length(); j++) {
						JSONObject argObj = jsonArgs.getJSONObject(j);
						int start = argObj.getInt("offset");
						int len = argObj.getInt("len");
						String role = argObj.getString("role");
						// Relation arguments read their ID from "corefID", while entities read it
						// from "id". Both default to -1.
						int id = argObj.has("corefID") ? argObj.getInt("corefID") : -1;
						RelationArg arg = new RelationArg(document,role,start,len,id);
						args.add(arg);
					}
					// The arguments keep the order of the "args" array.
					return new Relation(document,type,args.build());
				} catch (JSONException je) {
					throw Throwables.propagate(je);
				}
			} else {
				return endOfData();
			}
		}

	}
	
	/**
	 * Maps one parsed top-level object to a Document. url, dochash, metadata and entities are
	 * required and throw when absent, while version, sentences and relations are optional.
	 */
	private static class JSONToDocument implements Function<JSONObject,Document> {
		
		public Document apply(JSONObject documentJSON) {
			try {
				JSONObject jsonDoc = documentJSON.getJSONObject("Document");
				String url = jsonDoc.getString("url");
				String dochash = jsonDoc.getString("dochash");
                // documents without a "version" field default to 0.9
                String version = jsonDoc.has("version")
                    ? jsonDoc.getString("version") : "0.9";
                // Returns null instead of throwing, and Iterators.transform hands that null to the
                // caller of next.
                if (!jsonDoc.has("text")) {
                    System.err.println("Null text for " + url);
                    return null;
                }
				String documentText = jsonDoc.getString("text");
                JSONObject jsonMetadata = jsonDoc.getJSONObject("metadata");
                ImmutableMap.Builder<String,String> metadataBuilder
                    = ImmutableMap.builder();
                // getNames gives null, not an empty array, for an empty metadata object
                for (String key : jsonMetadata.length() == 0
                        ? new String[0] : JSONObject.getNames(jsonMetadata)) {
                    String value = jsonMetadata.getString(key);
                    // This key's value is base64-encoded gzip data. It is decoded, inflated, and
                    // turned into a string with the platform default charset. When that fails with
                    // an IOException, for example on bad gzip data, the value becomes a fixed
                    // error message instead.
                    if (key.equals("RAW_DOCUMENT_BYTES")) {
                        try {
                            Base64 base64 = new Base64();
                            byte[] gzippedBytes = base64.decode(value);
                            GZIPInputStream input =
                                new GZIPInputStream(new ByteArrayInputStream(gzippedBytes));
                            byte[] result = ByteStreams.toByteArray(input);
                            input.close();
                            value = new String(result);
                        } catch (IOException e) {
                            System.err.println("Failed to parse Raw document bytes");
                            e.printStackTrace(System.err);
                            value = "Failed to parse Raw document bytes";
                        }
                    }
                    metadataBuilder.put(key,value);
                }
				JSONArray jsonSentences = documentJSON.has("sentences")
                    ? documentJSON.getJSONArray("sentences") : new JSONArray();
				JSONArray jsonEntities = documentJSON.getJSONArray("entities");
                JSONArray jsonRelations;
				if (documentJSON.has("relations"))
					jsonRelations = documentJSON.getJSONArray("relations"); 
				else
					jsonRelations = new JSONArray();
				return new Document(documentText,dochash,url,version,
                                    metadataBuilder.build(),jsonSentences,
                                    jsonEntities,jsonRelations);
			} catch (JSONException ex) {
				throw Throwables.propagate(ex);
			}
		}

	}
	
	
	private static class JSONLoader extends AbstractIterator<JSONObject> {
		
		private final LineReader lineReader;
		
		public JSONLoader(Readable readable) throws IOException {
			this.lineReader = new LineReader(readable);
		}
		
		// reads lines up to a closing "}" line and parses them as one JSON object
		protected JSONObject computeNext() {	
			String line;
			StringBuilder lines = new StringBuilder();
			try {
				// A "}" line with leading spaces or trailing text does not end the object. Lines
				// keep accumulating until an exact match or the end of input.
				while ((line = lineReader.readLine()) != null) {
					lines.append(line);
					lines.append('\n');
					if (line.equals("}")) 
						break;
				}
				// Iteration ends only when nothing but whitespace remains before the end of input.
				// A final object that has no closing line is still parsed.
				if (lines.length() == 0 || CharMatcher.WHITESPACE.matchesAllOf(lines)) {
					return endOfData();
				} else {
					return new JSONObject(lines.toString());
				}
			} catch (JSONException je) {
				throw Throwables.propagate(je);
			} catch (IOException ioe) {
				throw Throwables.propagate(ioe);
			}
		}
	}
	
	/**
	 * Each call makes a new JSONLoader that reads from the same Readable, so it continues from
	 * wherever earlier reading left off rather than restarting.
	 */
	public Iterator<Document> iterator() {
		try {
			return Iterators.transform(new JSONLoader(readable),new JSONToDocument());
		} catch (IOException ioe) {
			throw Throwables.propagate(ioe);
		}
	}

}
