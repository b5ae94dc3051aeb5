/*
 * Flattens every relation into one delimited row of role columns, each followed by the page URL
 * and the sentence. Without an output directory, rows go straight to standard output with the
 * relation type in front. With a directory, analyze appends raw tab-joined rows to a temporary
 * file. Once all documents have been seen, summarize reads that file back and splits the rows into
 * one file per relation type, each with a header row. This two-pass order lets the role-label list
 * of each type grow during analysis and still be complete when headers are written.
 */
package com.norrato.analyzers;

import com.norrato.Document;
import com.norrato.Relation;
import com.norrato.RelationArg;
import com.norrato.Sentence;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationsAnalyzer extends AbstractAnalyzer {
  static private final String GENERIC = "generic";
  private final File directory;
  private final PrintStream tempFileStream;
  private final Map<String, List<String>> roleLabelsForRelationTypes;
  private final String separator;
  /**
   * When false, summarize passes a null set and no row is hashed or dropped.
   */
  private boolean ENABLE_DUPLICATE_FILTERING = false;

  private RelationsAnalyzer() throws IOException {
    this(null, "\t");
  }

  /**
   * Takes in a directory to output relations in, and a separator to use
   * in the output files ("\t" is for TSV, "," for CSV)
   */
  private RelationsAnalyzer(File directory, String separator)
      throws IOException {
    this.separator = separator;
    this.directory = directory;
    if (directory != null) {
      directory.mkdirs();
      tempFileStream = new PrintStream(getFile("output", true));
    } else {
      tempFileStream = null;
    }
    roleLabelsForRelationTypes = new HashMap<String, List<String>>();
    // The generic type has a fixed column order; every other type starts with an empty label list
    // that buildArgMap extends.
    roleLabelsForRelationTypes.put(GENERIC, Lists.newArrayList("role1", "pred", "role2", "role3", "date", "loc", "pp"));
  }

  /**
   * For each relation in the document, print out the type followed by the
   * roles and args.
   */
  @Override
  void analyze(Document d) {
    for (Relation relation : d.getRelations()) {
      handleRelation(d, relation);
    }
  }

  private void handleRelation(Document d, Relation relation) {
    // The map's keys follow the type's label order, so each field written below lands in the same
    // column for every relation of that type.
    Map<String, List<String>> argMap = buildArgMap(d, relation);
    String sentence = getSentenceText(relation);
    StringBuilder sb = new StringBuilder();
    sb.append(d.getURL());
    sb.append("\t");
    sb.append(sentence);
    for (String label : argMap.keySet()) {
      sb.append("\t");
      boolean first = true;
      // Several arguments with one role share a field, joined by " | "; a role with no argument
      // still produces an empty tab field.
      for (String argText : argMap.get(label)) {
        if (!first) {
          sb.append(" | ");
        }
        sb.append(argText);
        first = false;
      }
    }
    output(relation.getType(), sb.toString());
  }

  private String getSentenceText(Relation relation) {
    // The first argument that overlaps exactly one sentence supplies the text; arguments spanning
    // zero or several sentences are skipped.
    for (RelationArg arg : relation.getArgs()) {
      List<Sentence> sentences = arg.getIntersectingTexts(Sentence.class);
      if (sentences.size() != 1) {
        continue;
      }
      return sentences.get(0).asString();
    }
    throw new IllegalArgumentException("no sentences for " + relation);
  }

  private Map<String, List<String>> buildArgMap(Document d, Relation relation) {
    Map<String, List<String>> argMap = new LinkedHashMap<String, List<String>>();
    List<String> roleLabelsForRelationType = getRoleLabelsForRelationType(relation.getType());
    for (String label : roleLabelsForRelationType) {

      argMap.put(label, new ArrayList<String>());
    }
    for (RelationArg arg : relation.getArgs()) {
      String argName = arg.getType();
      String preposition = null;
      // An argument type such as "pp-in" is split at its first hyphen into role "pp" and
      // preposition "in".
      if (argName.contains("-")) {
        preposition = argName.substring(argName.indexOf('-') + 1);
        argName = argName.substring(0, argName.indexOf('-'));
      }

      if (!argMap.containsKey(argName)) {
        // This mutates the list stored for the relation type, so a newly seen role becomes a
        // permanent extra column for later relations and headers.
        roleLabelsForRelationType.add(argName);
        argMap.put(argName, new ArrayList<String>());
      }
      String text = getText(preposition, arg);

      argMap.get(argName).add(text);
    }
    return argMap;
  }

  private String getText(String preposition, RelationArg arg) {
    // A coreference canonical form replaces the argument text, and in that case the preposition is
    // not prepended.
    if (arg.getDocument().hasCoref(arg.getCorefID())) {
      return arg.getDocument().getCanonicalForm(arg.getCorefID());
    }
    String text = arg.asString();
    if (preposition != null) {
      text = preposition + " " + text;
    }
    return text;

  }

  private List<String> getRoleLabelsForRelationType(String relationType) {
    if (!roleLabelsForRelationTypes.containsKey(relationType)) {
      roleLabelsForRelationTypes.put(relationType, new ArrayList<String>());
    }
    return roleLabelsForRelationTypes.get(relationType);
  }

  private void output(String type, String line) {
    if (tempFileStream != null) {
      tempFileStream.println(type + "\t" + line);
    } else {
      System.out.println(type + "\t" + line);
    }
  }

  private File getFile(String type, boolean temp) {
    String suffix = ".out";
    // Tab gives ".tsv" and comma ".csv", any other separator ".out"; the temporary file adds
    // ".tmp", as in "output.csv.tmp".
    if (separator.equals("\t")) {
      suffix = ".tsv";
    } else if (separator.equals(",")){
      suffix = ".csv";
    }
    suffix += temp ? ".tmp" : "";
    return new File(directory, type + suffix);
  }

  private void outputString(String string, StringBuilder sb) {
    outputString(string, sb, true);
  }

  private void outputString(String string, StringBuilder sb, boolean outputSeparator) {
    // In CSV mode every value is quoted and embedded quotes are doubled, so a value holding a
    // comma stays in one column; TSV values are written unchanged.
    if (separator.equals(",")) {
      // escape any embedded quotes by doubling them
      string = string.replaceAll("\"", "\"\"");
      // escape the string with a quote on either end
      string = "\"" + string + "\"";
    }
    sb.append(string);
    if (outputSeparator) {
      sb.append(separator);
    }
  }

  /**
   * Groups all relations by their type, along with the doc they appear in and
   * their arguments
   */
  @Override
  void summarize() {
    if (tempFileStream == null) {
      return;
    }
    try {
      // The stream is closed first so that all buffered rows are written out before the file is
      // read back.
      tempFileStream.close();
      File f = getFile("output", true);
      if (!f.exists()) {
        System.err.println("No output file for relations");
        f.delete();
        return;
      }

      Map<String, PrintStream> outputs = new HashMap<String, PrintStream>();
      BufferedReader br = new BufferedReader(new FileReader(f));

      // The set lives for one summarize pass, so duplicates are detected across all documents and
      // all relation types.
      Set<String> seenHashes = ENABLE_DUPLICATE_FILTERING? new HashSet<String>() : null;

      String line = null;
      while ((line = br.readLine()) != null) {
        writeLine(line, outputs, seenHashes);
      }
      br.close();

      for (PrintStream stream : outputs.values()) {
        stream.close();
      }

      f.delete();
    } catch (Exception e) {
      System.err.println("Failed to successfully write out relations");
      System.err.println(e);
    }

  }

  private void writeLine(String line, Map<String, PrintStream> outputs,
      Set<String> seenHashes) throws Exception {
    // Fields are relation type, URL, sentence, then role values; String.split drops trailing empty
    // strings, which buildLine pads back.
    String[] tsvSplits = line.split("\t");
    String type = tsvSplits[0];
    List<String> roleLabelsForRelationType = getRoleLabelsForRelationType(type);
    PrintStream printStreamForType = outputs.get(type);
    // The first row of a type opens its file and writes the header from the label list, which is
    // complete because analysis has finished.
    if (printStreamForType == null) {
      printStreamForType = new PrintStream(getFile(type, false));
      outputs.put(type, printStreamForType);
      StringBuilder columnTitleRow = new StringBuilder();

      for (String label : roleLabelsForRelationType) {
        outputString(label, columnTitleRow);

      }
      outputString("docid", columnTitleRow);
      outputString("sentence", columnTitleRow, false);
      printStreamForType.println(columnTitleRow);
    }
    StringBuilder hashBuilder = seenHashes==null? null : new StringBuilder();
    int columnSize = roleLabelsForRelationType.size();
    String outputLine = buildLine(tsvSplits, columnSize, hashBuilder);

    // If we are doing duplicate filtering and this relations is a dupe
    if (hashBuilder != null) {
      // The hash key is the role values joined by ':', then the host, then the type, so the same
      // arguments from another host are kept.
      String hashString = hashBuilder.append(type).toString();
      if (isSeenHash(hashString, seenHashes)) {
        return;
      }
    }
    printStreamForType.println(outputLine);
  }

  private String buildLine(String[] split, int numCols, StringBuilder hashBuilder) {
    String docid = split[1];
    String sentence = split[2];
    StringBuilder sb = new StringBuilder();
    for (int i = 3; i < split.length; i++) {
      String s = split[i];
      outputString(s, sb);
      if (hashBuilder != null) {
        hashBuilder.append(s).append(':');
      }
    }
    // Restores columns lost to missing roles or to split dropping trailing empties; with 7 labels
    // and 8 split fields, i runs over 8 and 9, adding two empty values.
    for (int i = split.length; i < 3 + numCols; i++) {// this generates empty
      // roles for columns that
      // don't exist
      outputString("", sb);
    }
    // URL and sentence come after the role columns, matching the "docid" and "sentence" headers;
    // the last value gets no trailing separator.
    outputString(docid, sb); 
    outputString(sentence, sb, false);

    if (hashBuilder != null) {
      String hostname = getDomainNameFromURL(docid);
      hashBuilder.append(hostname);
    }
    
    return sb.toString();
  }

  // this is the duplicate filtering hashset, we store MD5 hashes of rel_type+domain+args
  // there may be chance for collisions here, but it is unlikely.
  private static boolean isSeenHash(String stringToHash, Set<String> seenHashes) throws NoSuchAlgorithmException {
    // The digest bytes are turned into a String and used only as a set key, so equal inputs always
    // give equal keys.
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(stringToHash.getBytes());
    String hashString = new String(digest.digest());
    if (seenHashes.contains(hashString)) {
      return true;
    } else {
      seenHashes.add(hashString);
    }
    return false;
  }

  // cuts an http URL down to its scheme and host
  private String getDomainNameFromURL(String url) {
    if (!url.startsWith("http")) {
      return url;
    }

    int endOfHost = url.indexOf('/', 9);
    if (endOfHost != -1) {
      url = url.substring(0, endOfHost);
    }
    return url;
  }

  public static void main(String[] args) throws IOException {
    assert args.length > 0;
    RelationsAnalyzer analyzer;
    // An existing path means the arguments are input files and rows go to standard output as TSV;
    // otherwise the first argument names the output directory, is removed from the list, and CSV
    // is used.
    if (new File(args[0]).exists()) {
      // the first argument is an input file, write to standard output
      analyzer = new RelationsAnalyzer();
    } else {
      // the first argument names the output directory
      File f = new File(args[0]);
      System.out.println("Writing to " + f);
      args = Arrays.copyOfRange(args, 1, args.length);
      analyzer = new RelationsAnalyzer(f, ","); // use "," for csv
    }
    process(args, analyzer);
  }

}
