/*
 * Checks that NorratoJSONParser turns a stream of result documents into Document objects with URL,
 * metadata, sentences, entities, relations and coreference chains, and that texts report which
 * other texts they overlap. Input comes either from the norrato.json resource, read through the
 * Capture helpers, or from JSON built in the test with String.format. The parse helper reads every
 * document into a list before the assertions run. The expectations cover where a document ends,
 * empty metadata, pronoun flags, how a chain's canonical form is picked, and half-open span
 * intersection.
 */
package com.norrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class NorratoJSONParserTest {

    /**
     * Lists.newArrayList walks the parser's whole iterator, so all documents in the string are
     * read before any assertion runs.
     */
    private static List<Document> parse(String json) {
        return Lists.newArrayList(new NorratoJSONParser(new StringReader(json)));
    }

    /**
     * Wraps each text in brackets so that order and boundaries show in one comparable string: two
     * entities give "[Acme Corp][Widget Inc]", and an empty list gives "".
     */
    private static String asStrings(List<? extends Text> texts) {
        StringBuilder sb = new StringBuilder();
        for (Text t : texts)
            sb.append('[').append(t.asString()).append(']');
        return sb.toString();
    }

    @Test
    public void parsesResultFileIntoDocuments() throws Exception {
        File file = new File(Capture.resource("norrato.json"));
        // Uses the iterator directly instead of parse, so the test can step through the three
        // results in order and then check hasNext.
        Iterator<Document> docs = new NorratoJSONParser(Files.newReader(file, Charsets.UTF_8)).iterator();
        Document doc = docs.next();
        assertEquals("http://news.example/acme", doc.getURL());
        assertEquals("Acme news", doc.getMetaData("title"));
        assertEquals("<p>Acme Corp bought Widget Inc.</p>", doc.getMetaData("RAW_DOCUMENT_BYTES"));
        assertEquals(3, doc.getSentences().size());
        // The trailing space belongs to the sentence's span in the resource, so it appears inside
        // the angle brackets.
        assertEquals("Sentence:<The firm paid Widget Labs in Paris. >", doc.getSentences().get(1).toString());

        Entity labs = doc.getEntities().get(3);
        // Entity order follows the resource file. The string carries type, covered text and the
        // entity's URL.
        assertEquals("Entity:<ORGANIZATION, Widget Labs, http://widgetlabs.example/>", labs.toString());
        assertTrue(doc.getEntities().get(5).isPronoun());
        // Entity 5 is a pronoun. Its coref ID is looked up on the document to get the chain's
        // canonical form.
        assertEquals("Acme Corp", doc.getCanonicalForm(doc.getEntities().get(5).getCorefID()));
        assertEquals("[The firm paid Widget Labs in Paris. ]", asStrings(labs.getIntersectingTexts(Sentence.class)));

        Relation paid = doc.getRelations().get(1);
        assertEquals("Relation:<generic>: RelationArg:<role1, The firm>: , RelationArg:<pred, paid>: , "
                + "RelationArg:<role2, Widget Labs>: , RelationArg:<loc-in, Paris>: ", paid.toString());
        // An argument that is in a chain carries that chain's ID (1). The predicate has none and
        // reports -1.
        assertEquals(1, paid.getArgs().get(0).getCorefID());
        assertEquals(-1, paid.getArgs().get(1).getCorefID());

        assertEquals("http://blog.example/bob", docs.next().getURL());
        // The document without text is still yielded as an item, which is why hasNext turns false
        // only after this null.
        assertNull("a document without text comes out as null", docs.next());
        assertFalse(docs.hasNext());
    }

    @Test
    public void documentEndsAtUnindentedBraceMetadataMayBeEmptyAndPronounNeedsTrueOrPronoun() {
        // The placeholders are the URL number, the body of the metadata object and the pronoun
        // value. The text contains braces of its own, and the metadata's closing brace sits on an
        // indented line, so only the unindented "}" can end a document.
        String doc = "{\"Document\": {\"url\": \"u%d\", \"dochash\": \"h\", \"text\": \"He {and} she\",\n"
                + "  \"metadata\": {%s}\n  },\n \"entities\": [\n"
                + "  {\"offset\": 0, \"len\": 2, \"type\": \"P\", \"pronoun\": \"%s\"}\n ]\n}\n";
        // Two documents are concatenated, followed by whitespace-only lines. The expected size of
        // 2 shows that trailing blank lines produce no third document. The first document uses the
        // value "pronoun", the second "false" with an empty "{}" metadata object.
        List<Document> docs = parse(String.format(doc, 1, "\"k\": \"v\"", "pronoun")
                + String.format(doc, 2, "", "false") + "\n  \n");
        assertEquals(2, docs.size());
        assertEquals("u2", docs.get(1).getURL());
        assertEquals("v", docs.get(0).getMetaData("k"));
        assertNull("empty metadata loads", docs.get(1).getMetaData("k"));
        assertTrue(docs.get(0).getEntities().get(0).isPronoun());
        assertFalse(docs.get(1).getEntities().get(0).isPronoun());
        // A document with no "sentences" or "relations" key is expected to give empty lists, not
        // null.
        assertTrue(docs.get(0).getSentences().isEmpty());
        assertTrue(docs.get(0).getRelations().isEmpty());
    }

    @Test
    public void canonicalFormIsLongestCapitalizedMentionThatIsNoPronoun() {
        String text = "the acme corporation, Acme, Acme Corp, Themselves Alone, they, Bob";
        // Each row gives the mention's text, its chain id (null leaves the "id" key out) and its
        // pronoun flag.
        String[][] mentions = {
            {"the acme corporation", "1", "false"}, {"Acme", "1", "false"}, {"Acme Corp", "1", "false"},
            {"Themselves Alone", "1", "true"}, {"they", "2", "false"}, {"Bob", null, "false"}};
        StringBuilder json = new StringBuilder("{\"Document\": {\"url\": \"u\", \"dochash\": \"h\", \"text\": \""
                + text + "\", \"metadata\": {\"k\": \"v\"}},\n \"entities\": [\n");
        // Offsets come from indexOf on the text, which is case-sensitive. So "Acme" resolves to
        // 22, its first capitalized occurrence, not to the lowercase "acme" at 4.
        for (String[] m : mentions)
            json.append(String.format("  {\"offset\": %d, \"len\": %d, \"type\": \"ORG\", %s\"pronoun\": %s},\n",
                    text.indexOf(m[0]), m[0].length(), m[1] == null ? "" : "\"id\": " + m[1] + ", ", m[2]));
        Document doc = parse(json.append(" ]\n}\n").toString()).get(0);

        // Chain 1 holds "the acme corporation" (lowercase), "Acme" (4 chars), "Acme Corp" (9) and
        // "Themselves Alone" (16, but a pronoun). Dropping the lowercase mention and the pronoun
        // leaves "Acme Corp" as the longest.
        assertEquals("Acme Corp", doc.getCanonicalForm(1));
        assertFalse("only lowercase mentions", doc.hasCoref(2));
        assertNull(doc.getCanonicalForm(2));
        assertFalse("entities without id are in no chain", doc.hasCoref(-1));
    }

    @Test
    public void intersectingTextsUseHalfOpenSpans() throws Exception {
        // Same data as the first test, but read into a string and parsed from a StringReader.
        Document doc = parse(Capture.read(new File(Capture.resource("norrato.json")))).get(0);
        List<Sentence> sentences = doc.getSentences();
        Entity theFirm = doc.getEntities().get(2);
        // "The firm" starts where the first sentence ends: touching is no intersection
        assertEquals("[The firm paid Widget Labs in Paris. ]", asStrings(theFirm.getIntersectingTexts(Sentence.class)));
        assertEquals("[Acme Corp][Widget Inc]", asStrings(sentences.get(0).getIntersectingTexts(Entity.class)));
        assertEquals("[The firm][Widget Labs][Paris]", asStrings(sentences.get(1).getIntersectingTexts(Entity.class)));
        // Of all the relation arguments, only role1 of "paid" covers any part of "The firm".
        assertEquals("[The firm]", asStrings(theFirm.getIntersectingTexts(RelationArg.class)));
        // a span overlapping two sentences by one character each matches both
        RelationArg across = new RelationArg(doc, "x", 37, 2, -1);
        assertEquals(Arrays.asList(sentences.get(0), sentences.get(1)), across.getIntersectingTexts(Sentence.class));
    }
}
