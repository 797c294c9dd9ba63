package android.os;

/**
 * Scale rates of the reader's screen against its design size; -1234 marks them unset.
 */
public class ViewLayout {
  /**
   * Setters store any value as given; no range is checked.
   */
  private static int widthRate = -1234;
  private static int heightRate = -1234;

  public static void setWidthRate(int rate) {
    widthRate = rate;
  }

  public static void setHeightRate(int rate) {
    heightRate = rate;
  }
}
