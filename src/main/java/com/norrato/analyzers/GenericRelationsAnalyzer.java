package com.norrato.analyzers;

import com.norrato.Document;
import com.norrato.Relation;
import com.norrato.RelationArg;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads one or more Norrato JSON result files and processes found generic n-ary
 * relations into a web-report, that lists all entities and the predicates / entities
 * they co-occur with in the text.
 */
public class GenericRelationsAnalyzer extends AbstractAnalyzer {

  private final static String GENERIC_LABEL = "generic";
  private final static String PREDICATE_TYPE = "pred";

  private final static String HTML_HEADER = "<html>\n" +
      "<body>\n" +
      "<h1>E X T R A C T I V Generic Relations</h1>";
  private final static String HTML_FOOTER = "\n" +
      "</body>\n" +
      "</html>";

  final String targetDirName = "target_dir";

  // maps an argument to a map of relations it occurs in. The inner map maps the type of the relation
  // (argument type, predicate and other argument type) to the co-occurring argument.
  private final Map<String, Multimap<String, String>> argumentToRelationsMap = new TreeMap<>();

  /**
   * Caches each argument's page name so that every link to an argument points at the same file.
   */
  private final Map<String, String> argToFilename = new HashMap<>();

  /**
   * Process one document: collect the arguments of its generic relations.
   */
  @Override
  void analyze(Document document) {
    for (Relation relation : document.getRelations()) {
      processRelation(relation);
    }
  }

  @Override
  void summarize() {
    try {
      System.err.println("writing summary html files");
      writeHTMLReport();
    } catch (IOException ioe) {
      System.err.println("Error writing summary html file: " + ioe);
    }
  }

  void writeHTMLReport() throws IOException {
    FileWriter fw = new FileWriter(new File("index.html"));
    fw.append(HTML_HEADER);
    fw.append("\n<p>These are the list of targets extracted in your given <a href=\"http://www.extraction-service.example\">Norrato</a> Extraction run.");

    // write target html files
    File targetDir = new File(targetDirName);
    // An existing non-directory at this path aborts the whole report. Otherwise the directory is
    // created if absent.
    if (targetDir.exists()) {
      if (!targetDir.isDirectory()) {
        throw new IOException("target html directory already exists, but is not a directory: " + targetDir);
      }
    } else {
      targetDir.mkdirs();
    }

    // TreeMap keys come out in natural String order, so targets are listed alphabetically.
    for (String target : argumentToRelationsMap.keySet()) {
      Multimap<String, String> relationsMap = argumentToRelationsMap.get(target);
      System.err.println("writing file for " + target);

      String filename = getFilenameOfArgument(target);
      int instanceCount = writeTargetHtmlFile(target, relationsMap);
      // Only the target text comes from the data. The filename is generated locally and is written
      // as is.
      fw.append("\n  <li><a href=\"" + filename + "\"> " + escapeHtml(target) + " </a>");
      fw.append(" (" + instanceCount + ")");
      fw.append("<br>");
    }

    fw.append(HTML_FOOTER);
    fw.close();
  }


  private int writeTargetHtmlFile(String target,
      Multimap<String, String> relationsMap) throws IOException {
    FileWriter fw = new FileWriter(getFilenameOfArgument(target));

    fw.append(HTML_HEADER);
    fw.append("\n<h2>Target: <b>").append(escapeHtml(target)).append("</b></h2>");

    int instanceCount = 0;
    for (String relationType : relationsMap.keySet()) {
      fw.append("\n Relation Type: <b>" + escapeHtml(relationType) + "</b>");
      for (String otherArgument : relationsMap.get(relationType)) {
        // this page lies in target_dir itself, so the link names the other page without the folder
        fw.append("\n  <li><a href=\"" + new File(getFilenameOfArgument(otherArgument)).getName() + "\"> " + escapeHtml(otherArgument) + "</a>");
        instanceCount += 1;
      }
      fw.append("\n <br><br>");
    }

    fw.append(HTML_FOOTER);
    fw.close();

    return instanceCount;
  }

  // escapes extracted text before it is written into the html report
  private static String escapeHtml(String text) {
    // "&" must be replaced first. Otherwise the "&" inside "&lt;" and the other entities would be
    // escaped a second time.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }


  void processRelation(Relation relation) {
    boolean isGenericRelation = relation.getType().equals(GENERIC_LABEL);
    if (!isGenericRelation) {
      // only generic relations are considered
      return;
    }

    RelationArg predicate = getPredicate(relation);
    if (predicate == null) {
      return;
    }
    List<RelationArg> arguments = getNonPredicates(relation);

    // This double loop creates all ordered pairs of distinct arguments
    for (RelationArg arg1 : arguments) {
      for (RelationArg arg2 : arguments) {
        // This is an identity comparison. Two distinct args with the same text still form a pair.
        if (arg1 == arg2) {
          continue;
        }

        // For example, arg types "role1" and "role2" with predicate "buy" give the key
        // "role1:buy:role2".
        String relationBetweenArgs = arg1.getType() + ":" + predicate.asString() + ":" + arg2.getType();
        String arg1String = arg1.asString();
        String arg2String = arg2.asString();
        Multimap<String, String> relationsMap = argumentToRelationsMap.get(arg1String);
        if (relationsMap == null) {
          // TreeMultimap sorts keys and values and keeps one copy of a repeated key/value pair. A
          // repeated co-occurrence is therefore listed and counted once.
          relationsMap = TreeMultimap.create();
          argumentToRelationsMap.put(arg1String, relationsMap);
        }
        relationsMap.put(relationBetweenArgs, arg2String);
      }
    }
  }


  /**
   * Returns the first arg whose type is exactly "pred", compared case-sensitively. Null makes the
   * caller skip the relation.
   */
  private RelationArg getPredicate(Relation relation) {
    for (RelationArg arg : relation.getArgs()) {
      if (arg.getType().equals(PREDICATE_TYPE)) {
        return arg;
      }
    }

    System.err.println("Found generic relation without a predicate: " + relation);
    return null;
  }

  private List<RelationArg> getNonPredicates(Relation relation) {
    List<RelationArg> nonPredicates = new ArrayList<RelationArg>();

    for (RelationArg arg : relation.getArgs()) {
      if (arg.getType().equals(PREDICATE_TYPE)) {
        continue;
      }
      nonPredicates.add(arg);
    }

    return nonPredicates;
  }

  private String getFilenameOfArgument(String arg) {
    String filename = argToFilename.get(arg);
    if (filename == null) {
      // The size is read before the put, so names run argumentPage0.html, argumentPage1.html and
      // so on, in order of first request.
      filename = targetDirName + "/" + "argumentPage" + argToFilename.size() + ".html";
      argToFilename.put(arg, filename);
    }
    return filename;
  }


  public static void main(String[] args) throws IOException {
    process(args, new GenericRelationsAnalyzer());
  }

}
