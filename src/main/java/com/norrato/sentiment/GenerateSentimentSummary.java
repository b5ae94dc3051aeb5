package com.norrato.sentiment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;

/**
 * Public class for generating reports based on the Norrato Sentiment Extraction data.
 * All of the data is found and parsed from the JSON output files.
 * The output consists of both a text file (summary.txt) and a number of html files (index.html and the target_dir files).
 */
public class GenerateSentimentSummary {
	
	// html tags used in html report
	
	private static final String HTML_HEADER = 
		"<html>\n<body>\n<h1>E X T R A C T I V Sentiment</h1>";
	
	private static final String HTML_FOOTER =
		"\n</body>\n</html>";
	
	/**
	 * Generates summary text report of all targets, attributes,
	 * and sentiments.  The report is human readable and looks like this:
	 * </p><p>
<pre><code>
Target: ibm

  Attribute: attention
    Sentiment: WARMHEARTED(attention) : "There is one thing you can say for sure about Big
     Blue,:it is never short of attention."
    Sentiment: ENTHUSIASTIC(attention) : Solutions is "hot", and Big Blue is trying to get
     folks interested.

  Attribute: deserves
    Sentiment: STINGING(deserves) : "And if the company gets beat up, it probably deserves
     it."
</code></pre>
	 * @param targets The list of sentiment targets
	 * @param writer The writer to which this info is written
	 */
	public static void writeTextReport(Iterable<SentimentTarget> targets, Writer writer) 
												throws IOException {
		
		writer.append("This is a sample text file that shows the contents from a sentiment JSON\n");
		writer.append("file in a more readable format.  The sentiments are grouped together by the\n");
		writer.append("attributes they are describing, and these attribute groups are grouped\n");
		writer.append("together by the targets they are describing.  For best results, please view\n");
		writer.append("this file with wordwrap disabled.\n");
		writer.append("\n\n");
		
		for (SentimentTarget st : targets) {
			String targetReport = generateTextReport(st);
			writer.append(targetReport);
			writer.append("\n");
		}
	}
	
	/**
	 * Returns a text summary of this target with the following format:
	 * </p><pre><code>
	 * Target: ibm
	 *
	 *   Attribute: attention
	 *     Sentiment: WARMHEARTED(attention) : "There is one thing you can say for sure about Big
	 *       Blue,:it is never short of attention."
	 * </code></pre>
	 * </p>
	 * Positive sentiments are listed before negative ones.
	 */
	public static String generateTextReport(SentimentTarget target) {
		StringBuilder sb = new StringBuilder();
		sb.append("Target: ").append(target.getName()).append("\n");
		for (SentimentAttribute attribute : target.getAttributes()) {
			String attrName = attribute.getName();
			sb.append("\n  Attribute: ").append(attrName).append("\n");
			for (SentimentText st : attribute.getPositiveSentiments()) {
				sb.append(generateSentimentTextReport(st, "    "));
				sb.append("\n");
			}
			for (SentimentText st : attribute.getNegativeSentiments()) {
				sb.append(generateSentimentTextReport(st, "    "));
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	private static String generateSentimentTextReport(SentimentText st, String indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indent).append("Sentiment: ").append(st.getSentimentString());
		sb.append("(").append(st.getAttributeString()).append(")");
		sb.append(" : ").append(st.getSentenceString());
		return sb.toString();
	}
	
	
	/**
	 * This method generates the html report: an index.html file listing all targets,
	 * and one html file per target in the target_dir directory.
	 * 
	 * @param targets The list of sentiment targets
	 * @param dir The directory where all of the html files will be written.
	 * @throws IOException If anything goes wrong when trying to write the report.
	 */
	public static void writeHTMLReport(Iterable<SentimentTarget> targets, File dir) 
	                                            throws IOException {
		
		// create index.html file
		FileWriter fw = new FileWriter(new File(dir, "index.html"));
		fw.append(HTML_HEADER);	
		fw.append("\n<p>These are the list of targets extracted in your given <a href=\"http://www.norrato.com\">Norrato</a> Sentiment Extraction run.");
		
		// create target_dir where target files will be placed
		String targetDirName = "target_dir";
		File targetDir = new File(dir, targetDirName);
		if (targetDir.exists()) {
			if (!targetDir.isDirectory()) {
				throw new IOException("target html directory already exists, but is not a directory: " + 
					targetDir);
			}
		} else {
			targetDir.mkdirs();
		}
		
		int i = 0;
		for (SentimentTarget target : targets) {
			i++;
			String filename = "target_" + i + ".html";
			File targetFile = new File(targetDir, filename);
			int instanceCount = target.size();
			
			writeTargetHtmlFile(target, targetFile);
			
			fw.append("\n  <li><a href=\"" + targetDirName + "/" + filename + "\"> "
					+ escapeHtml(target.getName()) + " </a>");
			fw.append(" (" + instanceCount + ")");
			fw.append("<br>");
			
		}
		fw.append(HTML_FOOTER);
		fw.close();
	
	}
	
	private static void writeTargetHtmlFile(
		SentimentTarget target, File outfile) throws IOException {
		
		FileWriter fw = new FileWriter(outfile);
		fw.append(HTML_HEADER);
		fw.append("\n<h2>Target: <b>").append(escapeHtml(target.getName())).append("</b></h2>");
		for (SentimentAttribute attribute : target.getAttributes()) {
			fw.append("\n<p><b>Attribute: <i>").append(escapeHtml(attribute.getName())).append("</i></b>");
			fw.append("\n  <table width=\"90%\" cellspacing=\"0\" border=\"1\">");
			fw.append("\n  <colgroup width=\"10%\" ></colgroup>");
			fw.append("\n  <colgroup width=\"20%\" ></colgroup>");
			fw.append("\n  <colgroup width=\"50%\"></colgroup>");
			fw.append("\n  <th>Sentiment</th>");
			fw.append("\n  <th>Attribute</th>");
			fw.append("\n  <th>Sentence</th>");
			fw.append("\n  <th>URL</th>");
			
			for (SentimentText st : attribute.getInstances()) {
				fw.append("\n    <tr>");
				fw.append("\n      <td align=\"center\">").append(escapeHtml(st.getSentimentString())).append("</td>");
				fw.append("\n      <td align=\"center\">").append(escapeHtml(st.getAttributeString())).append("</td>");
				fw.append("\n      <td>").append(st.getHtmlSentenceString()).append("</td>");
				fw.append("\n      <td style=\"word-break: break-all\">").append(escapeHtml(st.getDocid())).append("</td>");
				fw.append("\n    </tr>");
			}
			fw.append("\n</table><br>");
		}
		fw.append(HTML_FOOTER);
		fw.close();
	}
	
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * This method is typically called from the commandline with whatever
	 * arguments are passed in when this program is called.
	 * </p>
	 * Usage:
	 * </p><code>java com.norrato.sentiment.GenerateSentimentSummary  OUTPUT_DIR  JSON_FILES+ </code>
	 * </p>
	 * Example:
	 * </p><code>java com.norrato.sentiment.GenerateSentimentSummary  /home/foo/output/ /home/foo/sentiment_output/*.json</code><br>
	 * 
	 * @param args First argument should be the directory where all output files should be written,
	 * the remaining argument are the full file paths to the sentiment JSON files.
	 */
	public static void main(String[] args) throws IOException {
		
		if (args.length < 2) {
			System.err.println();
			System.err.println("  This program shows an example of processing the Norrato Sentiment Extraction data.");
			System.err.println("  It will generate sample files in text and html formats.");
			System.err.println();
			System.err.println("  Usage: GenerateSentimentSummary OUTPUT_DIR SENTIMENT_JSON_FILES+");
			System.err.println();
			System.exit(-1);
		}
		
		String outputDirname = args[0];
		File outputDir = new File(outputDirname);
		if (outputDir.exists()) {
			if (!outputDir.isDirectory()) {
				System.err.println("\n  Error: first argument exists and is not a directory!\n");
				System.exit(-1);
			}
		} else {
			outputDir.mkdirs();
		}
		
		// shift off first arg, which should be the output dir
		args = Arrays.copyOfRange(args, 1, args.length);
		
		System.err.println("reading sentiment json files");
		Collection<SentimentTarget> sentimentTargets = 
			SentimentLoadingUtils.getSentimentTargetsFromFilenames(args);
		
		FileWriter fw = new FileWriter(new File(outputDir, "summary.txt"));
		System.err.println("writing text sentiment report");
		writeTextReport(sentimentTargets, fw);
		fw.close();
		System.err.println("writing html sentiment report");
		writeHTMLReport(sentimentTargets, outputDir);
	}
}
