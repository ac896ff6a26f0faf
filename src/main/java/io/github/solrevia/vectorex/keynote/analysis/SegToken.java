package io.github.solrevia.vectorex.keynote.analysis;

/**
 * One word produced by TextSegmenter.
 */
public class SegToken {
    private final String word;

    public SegToken(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
