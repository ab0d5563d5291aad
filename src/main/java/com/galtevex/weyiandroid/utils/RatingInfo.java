/*
 * Holds one evaluation answer; only the score can change after construction.
 */
package com.galtevex.weyiandroid.utils;

/**
 * One evaluation question with its score (1-5) and the five level texts shown beside the stars.
 */
public class RatingInfo {

    private int mQuestionId;
    private String mQuestion;
    private int mScore;
    private String[] mScoreText;

    public RatingInfo(int questionId, String question, int score, String[] scoreText) {
        mQuestionId = questionId;
        mQuestion = question;
        mScore = score;
        mScoreText = scoreText;
    }

    public int getQuestionId() {
        return mQuestionId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public int getScore() {
        return mScore;
    }

    /**
     * There is no range check here; any int is stored.
     */
    public void setScore(int score) {
        mScore = score;
    }

    /**
     * Returns the stored array itself, so changes made to it show here too.
     */
    public String[] getScoreText() {
        return mScoreText;
    }
}
