package com.elmelix.hypermedia.core;

/**
 * The core's requests to the player for one frame, filled by CoreLib.checkSupportInfo: each flag
 * asks MTopLayout for one action, the fields beside it carry the action's values.
 */
public class SupportInfo {
  // camera and photos
  public boolean photoTakePicture;
  public boolean photoCameraSwitch;
  public boolean photoSave;
  public float photoSaveX;
  public float photoSaveY;
  public float photoSaveWidth;
  public float photoSaveHeight;
  public boolean photoAlbum;
  public boolean photoCameraOn;
  public float photoCameraOnX;
  public float photoCameraOnY;
  public float photoCameraOnWidth;
  public float photoCameraOnHeight;
  public boolean cameraOff;
  public boolean photoCameraOff;
  public boolean isQuestionCameraOpen;

  // text selection and memos
  public boolean clearSelectedTextPart;
  public boolean showSelectedTextPart;
  public boolean isSelectedMemo;
  public String strSelectedTextPart = "";

  // links
  public boolean showUrl;
  public String url = "";
  public boolean showAppLaunchUrl;
  public String appLaunchUrl = "";

  // layout
  public boolean setPreserveAspectRatio;
  public boolean preserveAspectRatio;
  public boolean setShowAppLayer;
  public boolean showAppLayer;

  // page
  public boolean ispageName;
  public String pageName = "";
  public boolean isshareMsg;
  public boolean isMultiMoveEvent;

  // feedback
  public boolean isVibrateAction;
  public long vibrateActionTime;
  public boolean showScorePopup;
  public int rateScorePopup;
  public boolean showAllQuestionPopup;

  // questions
  public boolean checkSceneCorrectMessage;
  public boolean checkRetrying;
  public boolean isQuestionsJsonData;
  public String questionsJsonString = "";

  // resources the current and the next pages need, as paths inside the content folder
  public boolean checkResourceList;
  /**
   * Start as empty arrays and strings, so readers never meet null before the core fills them.
   */
  public String[] resourceList = new String[0];
  public String[] nextResourceList = new String[0];
}
