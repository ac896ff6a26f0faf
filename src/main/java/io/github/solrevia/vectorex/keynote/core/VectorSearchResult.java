package io.github.solrevia.vectorex.keynote.core;

/**
 * One search hit: the record id and its score.
 */
public class VectorSearchResult {
    private String id;
    /**
     * A float, so a double score loses precision when set here.
     */
    private float score;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
