package io.github.solrevia.vectorex.keynote.analysis;

import com.huaban.analysis.jieba.JiebaSegmenter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Splits text into words with jieba. Spaces and punctuation come back as tokens of their own, and
 * English words are lower-cased.
 */
public class TextSegmenter {
    private final JiebaSegmenter segmenter = new JiebaSegmenter();
    private final JiebaSegmenter.SegMode mode;

    public TextSegmenter(SegMode mode) {
        this.mode = JiebaSegmenter.SegMode.valueOf(mode.name());
    }

    public List<SegToken> process(String text) {
        return segmenter.process(text, mode).stream()
                .map(token -> new SegToken(token.word))
                .collect(Collectors.toList());
    }
}
