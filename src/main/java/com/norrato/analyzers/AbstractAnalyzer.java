package com.norrato.analyzers;

import com.norrato.Document;
import com.norrato.NorratoJSONParser;
import com.google.common.base.Charsets;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * Base class for processing of Norrato JSON result documents
 */
public abstract class AbstractAnalyzer {
  /**
   * Called after all documents have been processed. Subclass responsibilities: report summarized state.
   */
  abstract void summarize();

  /**
   * Processes one document. Subclass responsibilities: process the document and keep track of
   * whatever state / counters / etc.
   */
  abstract void analyze(Document document);

  /**
   * Process one or more Norrato JSON files given on the command line.
   */
  public static void process(String[] args, AbstractAnalyzer summarizer) throws IOException {
    // Missing or unreadable files are reported and skipped. summarize() still runs exactly once
    // after the loop, even when no file could be read.
    for (String filename : args) {
      File jsonFile = new File(filename);
      if (!jsonFile.exists() || !jsonFile.canRead()) {
        System.err.println("Cannot find JSON file " + jsonFile);
      } else {
        System.err.println("parsing " + jsonFile + " ...");

        BufferedReader jsonReadable = Files.newReader(jsonFile, Charsets.UTF_8);
        NorratoJSONParser parser = new NorratoJSONParser(jsonReadable);
        for (Document d : parser) {
          // Null documents from the parser are skipped, so analyze() never receives null.
          if (d != null) {
            summarizer.analyze(d);
          }
        }
        jsonReadable.close();
      }
    }

    summarizer.summarize();
  }

  /**
   * Orders entries by ascending count, with equal counts comparing as equal. max() therefore
   * yields the most frequent entry, and sorted copies list the least frequent first.
   */
  static class CountComparator<T> extends Ordering<Multiset.Entry<T>> {
    @Override
    public int compare(Multiset.Entry<T> o1, Multiset.Entry<T> o2) {
      return Ints.compare(o1.getCount(), o2.getCount());
    }
  }

}
