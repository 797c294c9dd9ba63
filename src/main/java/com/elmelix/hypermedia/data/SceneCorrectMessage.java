/*
 * Read-only holder of a scene's page, correct answers and total questions: three private fields
 * with getters and no setters.
 */
package com.elmelix.hypermedia.data;

/**
 * Question results of one scene, filled by CoreLib.getSceneCorrectMessage.
 */
public class SceneCorrectMessage {
  private int scenePage;
  private int correctAnswerCnt;
  private int totalQuestionCnt;

  public int getScenePage() {
    return scenePage;
  }

  public int getCorrectAnswerCnt() {
    return correctAnswerCnt;
  }

  public int getTotalQuestionCnt() {
    return totalQuestionCnt;
  }
}
