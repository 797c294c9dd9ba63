package com.elmelix.hypermedia.interfaces;

public interface OnQuestionJsonListener {
  /**
   * Receives the question data as a single JSON string.
   */
  void onQuestionJsonToString(String JSonString);
}
