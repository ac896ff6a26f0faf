/*
 * Extracts the highest-scoring keywords from a text by TF-IDF. analyze first makes sure the shared
 * stop-word set and IDF dictionary are loaded from classpath resources. It then segments the text
 * with Jieba, counts the kept words, multiplies each word's frequency share by its IDF and sorts
 * the results. The dictionaries and the fallback median IDF are static, so every instance shares
 * what the first call loaded.
 */
package io.github.solrevia.vectorex.keynote.tfidf;

import io.github.solrevia.vectorex.keynote.analysis.ScoredEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.JiebaSegmenter.SegMode;
import com.huaban.analysis.jieba.SegToken;

public class TFIDF {
    /**
     * Word-to-IDF weights read from idf_dict.txt, shared by every instance.
     */
    private static Map<String, Double> idfMap;
    private static Set<String> stopWordsSet;
    /**
     * IDF given to words absent from idfMap; it is set only while the dictionary loads.
     */
    private static double idfMedian;

    public List<ScoredEntity> analyze(String content, int topN) {
        // Initialize resources if not already done
        initializeResources();

        // Calculate term frequency
        Map<String, Double> tfMap = calculateTermFrequency(content);

        // Calculate TF-IDF and generate keyword list
        List<ScoredEntity> keywordList = calculateTFIDFKeywords(tfMap);

        // Sort keywords by TF-IDF value in descending order
        keywordList.sort((k1, k2) -> Double.compare(k2.getScore(), k1.getScore()));

        // Return top N keywords if requested
        return keywordList.size() > topN ? keywordList.subList(0, topN) : keywordList;
    }

    private static synchronized void initializeResources() {
        // Each dictionary loads only while its field is still null, so later calls reuse it. The
        // lock on the class lets a first call fill them before another thread reads them.
        if (stopWordsSet == null) {
            stopWordsSet = new HashSet<>();
            loadStopWords(stopWordsSet, TFIDF.class.getResourceAsStream("/stop_words.txt"));
        }
        if (idfMap == null) {
            idfMap = new HashMap<>();
            loadIDFMap(idfMap, TFIDF.class.getResourceAsStream("/idf_dict.txt"));
        }
    }

    private Map<String, Double> calculateTermFrequency(String content) {
        Map<String, Double> tfMap = new HashMap<>();
        if (content == null || content.trim().isEmpty()) {
            return tfMap;
        }

        JiebaSegmenter segmenter = new JiebaSegmenter();
        List<SegToken> tokens = segmenter.process(content, SegMode.INDEX);
        Map<String, Integer> freqMap = new HashMap<>();
        int wordSum = 0;

        for (SegToken token : tokens) {
            String word = token.word;
            // Stop words and one-character tokens are skipped and do not add to wordSum, so the
            // shares are taken over kept words only.
            if (!stopWordsSet.contains(word) && word.length() > 1) {
                wordSum++;
                freqMap.put(word, freqMap.getOrDefault(word, 0) + 1);
            }
        }

        // Calculate term frequency
        for (Map.Entry<String, Integer> entry : freqMap.entrySet()) {
            // Each word's share of the kept tokens: for kept tokens 机器, 学习, 机器 the sum is 3, so 机器
            // gets 2/3 ≈ 0.667.
            tfMap.put(entry.getKey(), (double) entry.getValue() / wordSum);
        }
        return tfMap;
    }

    private List<ScoredEntity> calculateTFIDFKeywords(Map<String, Double> tfMap) {
        List<ScoredEntity> keywordList = new ArrayList<>();
        for (Map.Entry<String, Double> entry : tfMap.entrySet()) {
            String word = entry.getKey();
            double tfValue = entry.getValue();
            // Words missing from the dictionary are weighted with the median IDF instead of zero.
            double idfValue = idfMap.getOrDefault(word, idfMedian);
            keywordList.add(new ScoredEntity(word, tfValue * idfValue));
        }
        return keywordList;
    }

    private static void loadStopWords(Set<String> set, InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                set.add(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void loadIDFMap(Map<String, Double> map, InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is trimmed and split on single spaces; the first piece is the word and
                // the second is its IDF.
                String[] kv = line.trim().split(" ");
                map.put(kv[0], Double.parseDouble(kv[1]));
            }
            List<Double> idfList = new ArrayList<>(map.values());
            Collections.sort(idfList);
            // Index size/2 picks the middle of the sorted weights; with four weights 1, 2, 3, 4 it
            // picks 3, the upper of the two middle values.
            idfMedian = idfList.get(idfList.size() / 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
