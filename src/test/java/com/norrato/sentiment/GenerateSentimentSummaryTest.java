/*
 * Checks the sentiment summary: GenerateSentimentSummary.main writes summary.txt, index.html and
 * one HTML page per target from sentiment.json, and SentimentLoadingUtils builds targets with
 * attributes, scores and ordering. The first test reads the written files, skipping the input's
 * bad lines. The second inspects the loaded objects directly.
 */
package com.norrato.sentiment;

import static com.norrato.Capture.read;
import static com.norrato.Capture.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GenerateSentimentSummaryTest {

    @Test
    public void writesSummaryAndHtmlReportSkippingBadLines() throws Exception {
        File dir = new File("sentiment-report");
        // The first argument is the output folder, and the remaining arguments are input files.
        GenerateSentimentSummary.main(new String[] {dir.getPath(), resource("sentiment.json")});

        String summary = read(new File(dir, "summary.txt"));
        // "Service" and "service" land under one attribute, and each sentiment shows the attribute
        // as written in its sentence. The summary text keeps "&" unescaped.
        assertTrue(summary, summary.contains("\n\nTarget: acme\n\n  Attribute: service\n"
                + "    Sentiment: FRIENDLY(service) : Acme service is friendly.\n"
                + "    Sentiment: HELPFUL(Service) : The Acme Service desk was helpful.\n"
                + "    Sentiment: SLOW(service) : Acme service was slow.\n\n  Attribute: prices\n"
                + "    Sentiment: HIGH(prices) : Acme prices are high & rising.\n\nTarget: widget\n"));
        assertFalse("bad lines are skipped", summary.contains("BROKEN"));

        String index = read(new File(dir, "index.html"));
        // Target pages are numbered from 1 in index order, each followed by its sentiment count:
        // acme has 4 and widget 1.
        assertTrue(index, index.contains("<li><a href=\"target_dir/target_1.html\"> acme </a> (4)<br>"));
        assertTrue(index, index.contains("<li><a href=\"target_dir/target_2.html\"> widget </a> (1)<br>"));
        String acme = read(new File(dir, "target_dir/target_1.html"));
        // The target word is wrapped in a red span with the casing it has in the sentence.
        assertTrue(acme, acme.contains("<td>The <span style=\"color:red\">Acme</span> Service desk was helpful.</td>"));
        assertTrue(acme, acme.contains("<td style=\"word-break: break-all\">3:http://blog.example/desk</td>"));
    }

    @Test
    public void groupsByNormalizedTargetAndAttributeOrderedBySizeWithAverageScores() throws Exception {
        // Copied into a list so the targets can be reached by index.
        List<SentimentTarget> targets = new ArrayList<SentimentTarget>(
                SentimentLoadingUtils.getSentimentTargetsFromFilenames(new String[] {resource("sentiment.json")}));
        // acme, with 4 sentiments, comes before widget, with 1.
        assertEquals("[{SentimentTarget}:acme, {SentimentTarget}:widget]", targets.toString());
        SentimentTarget acme = targets.get(0);
        List<SentimentAttribute> attributes = acme.getAttributes();
        assertEquals("service", attributes.get(0).getName());
        assertEquals("prices", attributes.get(1).getName());
        // service: -20, 30, 40; prices: -10
        assertEquals(50 / 3.0, attributes.get(0).getScore(), 1e-9);
        // The two positive sentiments are the ones scored 30 and 40.
        assertEquals(2, attributes.get(0).getPositiveSentiments().size());
        assertEquals("SLOW", attributes.get(0).getNegativeSentiments().get(0).getSentimentString());
        // The mean over all four of acme's sentiments: (-20 + 30 + 40 - 10) / 4 = 10.
        assertEquals(10, acme.getScore());

        // equal sizes fall back to name order
        SentimentTarget tied = new SentimentTarget("t");
        // Asking for attributes that are not there adds them, so both attributes exist with no
        // sentiments. Their sizes tie and name order decides.
        tied.getAttribute("zoom");
        tied.getAttribute("battery");
        assertEquals("battery", tied.getAttributes().get(0).getName());
    }
}
