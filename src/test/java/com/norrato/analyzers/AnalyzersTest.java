/*
 * Runs the main methods of four analyzers on the norrato.json resource and checks what they print,
 * or what they write under the working directory. Capture.stdout swaps System.out for a buffer
 * only while each main runs. Tests that write files delete or overwrite earlier output first, so
 * the assertions read only the current run's results. The expected strings fix exact column order,
 * spacing, tab separators and link targets, so formatting changes in the analyzers show up here.
 */
package com.norrato.analyzers;

import static com.norrato.Capture.read;
import static com.norrato.Capture.resource;
import static com.norrato.Capture.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class AnalyzersTest {

    @Test
    public void entityCountReportsTotalsAndCanonicalInstancePerType() throws Throwable {
        final String json = resource("norrato.json");
        // The second input file does not exist. The expected totals still report 2 pages, so the
        // run has to carry on past it. The resource's document without text is not counted as a
        // page either.
        String out = stdout(() -> EntityCountAnalyzer.main(new String[] {json, "no-such-file.json"}));
        assertTrue(out, out.contains("pages: 2  content chars: 151  entities: 11"));
        // Each average is the total divided by the 2 pages: 151 / 2 = 75.5 characters, 11 / 2 =
        // 5.5 entities.
        assertTrue(out, out.contains("Average page:  content chars: 75.5 entities: 5.5"));
        // "The firm" and "It" are counted under their chain's canonical form
        String[] lines = out.trim().split("\n");
        // The ORGANIZATION row is expected last, with 8 organization mentions and 4 for Acme
        // Corp's chain, in space-padded columns.
        assertTrue(out, lines[lines.length - 1].matches("ORGANIZATION +8 +Acme Corp +4"));
        // The exact run of spaces is part of the match, so changing the column widths breaks this
        // check.
        assertTrue(out, out.contains("\nPERSON                            2                                Bob Smith          2\n"));
    }

    @Test
    public void targetEntityPrintsEachMatchingRelationOnceAndCounts() throws Throwable {
        final String json = resource("norrato.json");
        // The lowercase target "widget" has to match "Widget Inc" and "Widget Labs", so the match
        // ignores case.
        String out = stdout(() -> TargetEntityAnalyzer.main(new String[] {"widget", json}));
        String sued = "GENERIC\tPRED::sued\tROLE1::Widget Inc\tROLE2::Widget Labs\thttp://news.example/acme\n";
        // The first and last positions must agree. A relation whose two arguments both contain the
        // target must therefore not be printed twice.
        assertEquals(out, out.indexOf(sued), out.lastIndexOf(sued));
        assertTrue(out, out.startsWith("GENERIC\tPRED::bought\tROLE1::Acme Corp\tROLE2::Widget Inc\tPP-FOR::cash\t"));
        // "Analyzed 2" shows that the document without text is not counted as a result.
        assertTrue(out, out.endsWith("\nAnalyzed 2 norrato results\nFound 4 instances of widget\nFound 3 relations with widget\n"));
    }

    @Test
    public void targetEntityMatchesArgumentsThroughTheirCanonicalForm() throws Throwable {
        final String json = resource("norrato.json");
        // the arguments say "Smith", their chain's canonical form is "Bob Smith"
        String out = stdout(() -> TargetEntityAnalyzer.main(new String[] {"BOB", json}));
        assertTrue(out, out.startsWith("DEPARTURE\tPERSON::Smith\thttp://blog.example/bob\n"
                + "GENERIC\tPRED::left\tROLE1::Smith\tROLE2::Acme Corp\thttp://blog.example/bob\n"));
        assertTrue(out, out.endsWith("Found 2 instances of BOB\nFound 2 relations with BOB\n"));
    }

    @Test
    public void relationsPrintsTabSeparatedLinesWithRoleColumns() throws Throwable {
        final String json = resource("norrato.json");
        String[] lines = stdout(() -> RelationsAnalyzer.main(new String[] {json})).split("\n");
        // One line per relation: four from the first document and one departure from the second.
        assertEquals(5, lines.length);
        // generic columns: role1 pred role2 role3 date loc pp; "loc-in" and "pp-for" keep their preposition,
        // and a mention in a chain is replaced by its canonical form
        assertEquals("generic\thttp://news.example/acme\tAcme Corp bought Widget Inc for cash. \t"
                + "Acme Corp\tbought\tWidget Inc\t\t\t\tfor cash", lines[0]);
        // "The firm" is replaced by its chain's canonical form. "in Paris" fills the loc column,
        // and the empty pp column leaves a trailing tab.
        assertEquals("generic\thttp://news.example/acme\tThe firm paid Widget Labs in Paris. \t"
                + "Acme Corp\tpaid\tWidget Labs\t\t\tin Paris\t", lines[1]);
        // the only argument starts where the previous sentence ends
        assertEquals("departure\thttp://blog.example/bob\tSmith left Acme Corp.\tBob Smith", lines[3]);
    }

    @Test
    public void relationsWritesOneCsvPerTypeWithHeaderAndPaddedColumns() throws Throwable {
        // Deletes the files inside relations-csv, then the folder itself, so the run starts with
        // no CSVs from earlier runs. File.delete only removes an empty folder.
        final File dir = new File("relations-csv");
        for (File old : dir.exists() ? dir.listFiles() : new File[0])
            old.delete();
        dir.delete();
        final String json = resource("norrato.json");
        // With a folder as the first argument, the analyzer is expected to write one CSV per
        // relation type into it.
        stdout(() -> RelationsAnalyzer.main(new String[] {dir.getPath(), json}));
        List<String> generic = Files.readLines(new File(dir, "generic.csv"), Charsets.UTF_8);
        assertEquals("\"role1\",\"pred\",\"role2\",\"role3\",\"date\",\"loc\",\"pp\",\"docid\",\"sentence\"", generic.get(0));
        // Row 3 is the "sued" relation. Empty roles are written as quoted empty strings, so every
        // row keeps all nine columns.
        assertEquals("\"Widget Inc\",\"sued\",\"Widget Labs\",\"\",\"\",\"\",\"\",\"http://news.example/acme\","
                + "\"It said Widget Inc sued Widget Labs.\"", generic.get(3));
        // The header plus the four generic relations. The departure relation goes to its own file.
        assertEquals(5, generic.size());
        // The departure file has a header of its own role plus docid and sentence, and its one row
        // uses the canonical form "Bob Smith".
        assertEquals("\"person\",\"docid\",\"sentence\"\n\"Bob Smith\",\"http://blog.example/bob\",\"Smith left Acme Corp.\"\n",
                read(new File(dir, "departure.csv")));
        assertFalse(new File(dir, "output.csv.tmp").exists());
    }

    @Test
    public void genericRelationsWritesLinkedArgumentPages() throws Throwable {
        // runs in the build's working directory (target/test-run), as set in pom.xml
        File index = new File("index.html");
        // Deleted first so that the read below can only see the index written by this run.
        index.delete();
        final String json = resource("norrato.json");
        stdout(() -> GenericRelationsAnalyzer.main(new String[] {json}));
        String html = read(index);
        // The link text is padded with spaces and followed by the mention count in parentheses.
        // Acme Corp gets page 0 and Paris page 4.
        assertTrue(html, html.contains("<li><a href=\"target_dir/argumentPage0.html\"> Acme Corp </a> (3)<br>"));
        assertTrue(html, html.contains("<li><a href=\"target_dir/argumentPage4.html\"> Paris </a> (2)<br>"));
        String page = read(new File("target_dir/argumentPage0.html"));
        assertTrue(page, page.contains("<h2>Target: <b>Acme Corp</b></h2>"));
        // The relation type joins the argument roles around the predicate. Links from an argument
        // page are relative to target_dir, unlike the index's links.
        assertTrue(page, page.contains("Relation Type: <b>role1:bought:role2</b>\n  <li><a href=\"argumentPage2.html\"> Widget Inc</a>"));
        // every link on every argument page reaches another page in the same folder
        for (File argumentPage : new File("target_dir").listFiles()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(read(argumentPage));
            while (link.find())
                assertTrue(argumentPage + " links " + link.group(1), new File("target_dir", link.group(1)).isFile());
        }
    }
}
