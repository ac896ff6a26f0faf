package io.github.solrevia.vectorex.keynote.analysis;

/**
 * Segmentation modes; each name matches the jieba mode it stands for. INDEX also yields the
 * shorter words found inside a long one.
 */
public enum SegMode {
    INDEX
}
