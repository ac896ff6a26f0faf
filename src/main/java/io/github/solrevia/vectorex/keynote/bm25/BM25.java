package io.github.solrevia.vectorex.keynote.bm25;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.JiebaSegmenter.SegMode;

/**
 * Okapi BM25 over a corpus given per call, so document frequencies and the average length come
 * from that corpus alone.
 */
public class BM25 {
    /**
     * k1 scales how fast repeated terms saturate; b sets how much document length counts.
     */
    private final double k1;
    private final double b;

    public BM25(double k1, double b) {
        this.k1 = k1;
        this.b = b;
    }

    /**
     * Returns at most k ids with their scores, best first. A document sharing no term with the
     * query is left out. The IDF is ln(1 + (N - n + 0.5) / (n + 0.5)), which stays positive even
     * for a term found in most documents.
     */
    public Map<String, Double> rankBM25(String query, Map<String, String> corpus, int k) {
        // One segmenter splits both the query and the documents, so their terms come out alike.
        JiebaSegmenter segmenter = new JiebaSegmenter();
        // A query word given twice still counts once.
        Set<String> queryTerms = Set.copyOf(tokenize(segmenter, query));
        Map<String, Map<String, Integer>> termCounts = new HashMap<>();
        Map<String, Integer> lengths = new HashMap<>();
        Map<String, Integer> docFreq = new HashMap<>();
        for (Map.Entry<String, String> doc : corpus.entrySet()) {
            List<String> terms = tokenize(segmenter, doc.getValue());
            Map<String, Integer> counts = new HashMap<>();
            terms.forEach(term -> counts.merge(term, 1, Integer::sum));
            // Counted over the distinct terms, so a document adds at most 1 to a term's frequency.
            counts.keySet().forEach(term -> docFreq.merge(term, 1, Integer::sum));
            termCounts.put(doc.getKey(), counts);
            lengths.put(doc.getKey(), terms.size());
        }
        int n = corpus.size();
        double avgLength = lengths.values().stream().mapToInt(Integer::intValue).average().orElse(0);

        Map<String, Double> scores = new HashMap<>();
        for (Map.Entry<String, Map<String, Integer>> doc : termCounts.entrySet()) {
            double score = 0;
            // With k1 1.2, b 0.75, length 4 and average 2: 1.2 * (0.25 + 1.5) = 2.1.
            double norm = k1 * (1 - b + b * lengths.get(doc.getKey()) / avgLength);
            for (String term : queryTerms) {
                Integer tf = doc.getValue().get(term);
                if (tf == null) {
                    continue;
                }
                int df = docFreq.get(term);
                // With N 3 and n 2: ln(1 + 1.5 / 2.5) = ln(1.6), about 0.47.
                double idf = Math.log(1 + (n - df + 0.5) / (df + 0.5));
                score += idf * tf * (k1 + 1) / (tf + norm);
            }
            // Every shared term adds a positive amount, so a score of 0 means no term was shared.
            if (score > 0) {
                scores.put(doc.getKey(), score);
            }
        }
        // Scores sit in a HashMap, so equal scores come out in no fixed order; a negative k
        // throws.
        return scores.entrySet().stream()
                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                .limit(k)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (x, y) -> x, LinkedHashMap::new));
    }

    private List<String> tokenize(JiebaSegmenter segmenter, String text) {
        // Blank tokens are dropped, so whitespace never becomes a term or adds to a length.
        return segmenter.process(text, SegMode.INDEX).stream()
                .map(token -> token.word)
                .filter(word -> !word.isBlank())
                .collect(Collectors.toList());
    }
}
