package io.github.solrevia.vectorex.keynote.analysis;

/**
 * A word with the score it was ranked by.
 */
public class ScoredEntity {
    /**
     * Both fields are final, so an instance never changes after it is built.
     */
    private final String word;
    private final double score;

    public ScoredEntity(String word, double score) {
        this.word = word;
        this.score = score;
    }

    public String getWord() {
        return word;
    }

    public double getScore() {
        return score;
    }
}
