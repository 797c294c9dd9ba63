/*
 * Hosts a content player as a custom ViewGroup: it loads a document through CoreLib, places the GL
 * surface, aspect bars, menu and overlay views by absolute x/y layout params, and drives a main
 * loop posted on a Handler. Each loop pass either invalidates the view, so dispatchDraw runs
 * prepareFrame and finishFrame around child drawing, or calls update directly. prepareFrame polls
 * the core's SupportInfo flags and acts on them (camera, screenshots, URLs, dialogs, bookmarks,
 * broadcast messages), then syncs app objects and text edits with views. Much state is static
 * (content and display sizes, the app object map, menu bar, aspect bars), so it is shared by every
 * instance and read by static helpers such as positionView. The host activity must forward
 * onResume, onPause and onDestroy; until showGLContent runs, firstview stays true, touch handling
 * is off and most lifecycle work is skipped.
 */
package com.elmelix.hypermedia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.DeviceUuidFactory;
import android.os.Handler;
import android.os.HttpRequest;
import android.os.NetWorkUtils;
import android.os.PermissionUtils;
import android.os.PrefUtils;
import android.os.Vibrator;
import android.os.ViewLayout;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmelix.hypermedia.data.ResUpdater;
import com.elmelix.hypermedia.data.SceneCorrectMessage;
import com.elmelix.hypermedia.interfaces.DBPlayerInterface;
import com.elmelix.hypermedia.interfaces.OnBookmarkChangeListener;
import com.elmelix.hypermedia.interfaces.OnCloseListener;
import com.elmelix.hypermedia.interfaces.OnErrorListener;
import com.elmelix.hypermedia.interfaces.OnMessageListener;
import com.elmelix.hypermedia.interfaces.OnPageChangeListener;
import com.elmelix.hypermedia.interfaces.OnQuestionJsonListener;
import com.elmelix.hypermedia.interfaces.OnShareListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom layout designed to operate the interaction between the OpenGL view
 * and the video view.
 */
public class MTopLayout extends ViewGroup implements DBPlayerInterface {

  /**
   * GL surface that renders the loaded content; created in init, added as a child in
   * showGLContent, and used as the reference frame for touch coordinates and screen captures.
   */
  public MGLSurfaceView mGlView;

  private static final boolean bringGlViewToFront = false;

  /**
   * Reset to true by onDestroy; while true, onResume skips VideoManager.resume, so the first
   * resume after creation or destroy does not resume video.
   */
  private boolean firstResume = true;
  /**
   * Preview view and open camera, both set in activeCamera and cleared by disableCamera; a
   * non-null mCamera blocks the region screenshot in prepareFrame.
   */
  private CameraPreview mPreview = null;
  private Camera mCamera = null;
  private ContentInfo mContentInfo;
  // A delay duration between 2 tracking frame for stationary videos. Default is set to 0 . When set to > 0, this will disable video tracker.
  private int vidStationaryDelay = 0;
  /**
   * While true, HandlerCallback reposts itself after each pass; clearing it only stops the
   * reposting, so a pass already queued still runs.
   */
  private boolean mRunMainLoop = false;
  private Activity mActivity;
  /**
   * Handler bound to the thread that constructs the layout; every main loop pass is posted through
   * it.
   */
  private Handler mMainLoopHandler = new Handler();
  private HandlerCallback mMainLoopCallback = new HandlerCallback();
  private AdvertView advertView;
  /**
   * True until showGLContent runs; guards the lifecycle methods, the orientation request in
   * onLayout and touch handling.
   */
  private boolean firstview = true;
  /**
   * Stays -1 until startContent picks a document: 1 for .dbx, 0 for .st (or any other extension
   * when a file name is given), 2 for .dbplayer.
   */
  int loadContentsType = -1;

  /**
   * Created in showGLContent, the same method that clears firstview, so the lifecycle methods that
   * dereference it only reach it after it exists.
   */
  private ResUpdater mResUpdater;

  /**
   * Set through callbackHasBookmark; prepareFrame pushes it to the menu bar's bookmark icon on
   * every frame that reports a page name.
   */
  private static boolean hasBookmark = false;

  /**
   * Default document names, probed by startContent in the order dbx, st, dbplayer when no file
   * name is given.
   */
  private static final String DOC_FILE_DBX = "document.dbx";
  private static final String DOC_FILE_ST = "document.st";
  private static final String DOC_FILE_DBPLAYER = "document.dbplayer";

  /**
   * Request code passed to startActivityForResult by openQuestionCamera, so the host activity can
   * match the result and read getQuestionCameraPath.
   */
  public static final int QUESTION_CAMERA = 1999;
  
  /**
   * checks if key board is open or not.
   */
  private Boolean mKeyBoardOpen = false;
  /*
   * MTopLayout pause check
   */
  private boolean mIsMTopLayoutPause = false;
  
  /**
   * Result of mGlView.update() in prepareFrame; finishFrame swaps buffers only when it is true,
   * and update waits for the first true value before restoring the previous page.
   */
  private boolean mGlRedraw = false;

  /**
   * Millisecond time of the last frame in which an app object's info changed, or 0. Non-zero
   * switches the main loop from direct update() calls to invalidate(), so frames run inside
   * dispatchDraw.
   */
  private long mAppObjectsChangedTime = 0;

  /**
   * Filled by CoreLib.checkSupportInfo at the start of each prepareFrame; its flags are the
   * actions the core requests for that frame.
   */
  private SupportInfo mSupportInfo = new SupportInfo();

  /**
   * Set once update has read the text features, restored the saved page and created the thumbnail
   * view; finishFrame positions the thumbnail view only after that.
   */
  private boolean previousPageRestored = false;

  /**
   * How long app objects keep the loop in invalidate mode after their last change. E.g. last
   * change at 5000 ms: a frame at 5900 keeps the timestamp, the first frame later than 6000 resets
   * it to 0.
   */
  private static final long mAppObjectsChangedReportDuration = 1000; // 1 second

  /**
   * Clip rectangle per app object view, refreshed in positionAppObjects to the full display bounds
   * and removed together with the object.
   */
  private HashMap<View, Rect> mViewClipRegions = new HashMap<View, Rect>();

  private static String mResDownloadURL = "";
  /**
   * Scaled content size and the display size, written by initRealSize and read through the static
   * getters; being static, all instances and static helpers see the last computed values.
   */
  private static double mContentWidth = 0;
  private static double mContentHeight = 0;
  /**
   * Content size in its own units from ContentInfo, the base for the aspect ratio and for
   * positionMImageView's scale factors.
   */
  private double mOrigContentWidth = 0;
  private double mOrigContentHeight = 0;
  private static double mDisplayWidth = 0;
  private static double mDisplayHeight = 0;

  private static String mContentDir;

  /**
   * Scratch info reused for every object in positionAppObjects; each AppObjectData keeps a clone,
   * so overwriting the scratch for the next object does not affect stored values.
   */
  private AppObjectInfo mAppObjectInfo = new AppObjectInfo();

  // appObj.id, data
  private static HashMap<Long, AppObjectData> mAppObjects = new HashMap<Long, AppObjectData>();

  /**
   * When true the content keeps its aspect ratio inside the display and the aspect bars fill the
   * margins; the core can switch it through SupportInfo.
   */
  private static boolean mPreserveAspectRatio = true;
  /**
   * When false, dispatchDraw draws only the GL view and positionAppObjects makes every app object
   * invisible.
   */
  private static boolean mShowAppLayer = true;

  /**
   * EditText per text edit object id, created on first show and reused on later shows until a
   * retry clears the map.
   */
  private HashMap<Long, EditText> mTextEditObjects = new HashMap<Long, EditText>();

  /**
   * Id of the most recently shown text edit; a hide operation acts on this id, not on the id it
   * carries.
   */
  private Long preEditTextId = 0L;

  /**
   * Dialog whose content is editTextViewlayout; shown after every text edit show operation.
   */
  private AlertDialog alert;

  private LinearLayout editTextViewlayout;

  private static MenuBarView mMenuBarView;
  private static TextSelectHandlerBarView mTextSelectHandlerBarView;
  /**
   * Toggle used by callbackClickEmptySpace: a tap while the select bar is open clears it, the next
   * tap only sets it back, and the tap after that reaches ClickEmptySpace.
   */
  private static boolean isRunEmptySpace = true;

  private static ThumbnailModeView mThumbnailModeView;

  /**
   * Bars that cover the letterbox margins; static so positionView can raise and hide them.
   */
  private static MImageView mAspectBar1;
  private static MImageView mAspectBar2;

  /**
   * Top-left of the centred content area in layout pixels, computed by initRealSize.
   */
  private Point mContentOrigin = new Point();

  private static float mDpiScale = 1; // chosen from the screen size class in init()

  /**
   * Last GL-relative position per active pointer id; added on down, removed on up, and read in
   * ACTION_MOVE to skip pointers that have not moved.
   */
  private HashMap<Integer, Point2D> mEventPrevCoords = new HashMap<Integer, Point2D>();
  /**
   * Reused scratch point; its set(float, float) converts layout coordinates into GL view
   * coordinates before they go to the core.
   */
  private Point2D mEventPt = new Point2D();

  /**
   * When true, the next prepareFrame requests camera permission, starts the still-image camera
   * activity and clears the flag.
   */
  private static boolean openCameraAndTakePhoto = false;
  /**
   * Camera bookkeeping from init: the id in use, the last back-facing id found (0 when none or no
   * camera hardware), and the camera count used as the modulus when switching.
   */
  private int cameraCurrentlyLocked;
  private int defaultCameraId;
  private int numberOfCameras;

  /**
   * True while a gesture started on or is dragging the toolbar; while true, touches outside the GL
   * view are not forwarded to the core.
   */
  boolean isOpenToolbar = false;

  /**
   * Set by onConfigurationChanged; the next onLayout repositions the GL and advert views and
   * clears it.
   */
  private static boolean mOrientationChanged = false;
  /**
   * Set through setOrientationForVideo and cleared in onPause; when true, onLayout requests the
   * content orientation even before content is shown.
   */
  private static boolean mRotatableVideo = false;
  public static void setOrientationForVideo(boolean value) {
    mRotatableVideo = value;
  }

  /**
   * Last page name reported by the core; only a different name fires onPageChange.
   */
  private static String pageName = "";
  /**
   * Set when the core reports a multi move event and cleared on page change; while set, two-finger
   * drags in magazine documents go to the core instead of sliding the toolbar.
   */
  boolean isMultiMove = false;
  protected OnPageChangeListener mOnPageChangeListener;
  protected OnShareListener mOnShareListener;
  protected OnCloseListener mOnCloseListener;
  protected OnQuestionJsonListener mOnQuestionJsonListener;
  protected OnMessageListener mOnMessageListener;
  /**
   * Default no-op listener so the bookmark messages can call it before the host sets one; it is
   * static, so a setter call on any instance replaces it for all.
   */
  protected static OnBookmarkChangeListener mOnBookmarkChangeListener = new OnBookmarkChangeListener() {
    @Override
    public void onBookmarkChange(int currentArticle, int currentScene, boolean hasBookmark) {
    }
  };
  /**
   * Default listener only logs the code; it is static, so setOnErrorListener on any instance
   * replaces it everywhere.
   */
  public static OnErrorListener mOnErrorListener = new OnErrorListener() {
    @Override
    public void onError(int error) {
      Log.e("DBPlayer", "onErrorCord : " + error);
    }
  };
  private String pathQuestionCamera = "";

  {
    // Instance initializer runs before each constructor's init call, so every instance starts with
    // default listeners that the host can replace through the setters.
    mOnPageChangeListener = new OnPageChangeListener() {
      @Override
      public void onPageChange(int currentArticle, int currentScene) {
      }
    };

    mOnShareListener = new OnShareListener() {
      @Override
      public void onShare() {
      }
    };

    mOnCloseListener = new OnCloseListener() {
      @Override
      public void onClose() {
        // The default close action finishes the host activity.
        mActivity.finish();
      }
    };
    mOnQuestionJsonListener = new OnQuestionJsonListener() {
      @Override
      public void onQuestionJsonToString(String JSonString) {
        Log.e("test", "JSonString = " + JSonString);
      }
    };

    mOnMessageListener = new OnMessageListener() {
      @Override
      public void onMessage(String message) {
        // The default handler saves a full-screen capture for "__capture" and toasts on success;
        // prepareFrame runs its own capture and wallpaper handling only when this listener is
        // null.
        if (message.contentEquals("__capture")) {
          String capturePath = screenCapture(true);
          if (capturePath != null)
            Toast.makeText(mActivity, getResources().getIdentifier("screen_capture_msg", "string", mActivity.getPackageName()), Toast.LENGTH_SHORT).show();
        }
        // "__capture" does not start with "capture", so only the other capture messages reach
        // setWallpaper here.
        if (message.startsWith("capture")) {
          setWallpaper();
        }
      }
    };

  }

  /**
   * Every constructor casts the context to Activity, so the layout must be created with an
   * Activity context or the cast throws ClassCastException.
   */
  public MTopLayout(Context context) {
    super(context);
    init((Activity) context);
  }

  public MTopLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init((Activity) context);
  }

  public MTopLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init((Activity) context);
  }

  /**
   * Enabling posts the loop callback once; the callback keeps reposting itself while the flag
   * stays true.
   */
  public void setRunMainLoop(boolean run) {
    mRunMainLoop = run;
    if (mRunMainLoop)
      mMainLoopHandler.post(mMainLoopCallback);
  }

  public boolean getRunMainLoop() {
    return mRunMainLoop;
  }

  /**
   * Ignored while video is full screen; see isRunEmptySpace for how a tap is consumed while the
   * select bar is open.
   */
  public static void callbackClickEmptySpace(){
    if(!VideoManager.isFullScreen()) {
      if (mTextSelectHandlerBarView.getTextSelectbarOpen()) {
        isRunEmptySpace = false;
      } else if (isRunEmptySpace) {
        getMenuBarView().ClickEmptySpace();
      } else {
        isRunEmptySpace = true;
      }
    }
  }

  /**
   * Opens a named document file inside contentDir; the extension decides the load type.
   */
  public void openContent(String contentDir, String documentFile) {
    startContent(contentDir, documentFile);
  }

  /**
   * Makes sure a .nomedia entry exists under the content directory, creating it with mkdirs when
   * absent.
   */
  private void createNoMedia(String contentDir){
    String nomedia = contentDir + "/" + ".nomedia";
    File file = new File(nomedia);
    if(!file.exists()){
      file.mkdirs();
    }
  }

  /**
   * Treats the argument as the content directory and lets startContent probe the default document
   * names.
   */
  public void openContent(String documentPath) {
    startContent(documentPath, "");

  }

  /**
   * Picks the document path and load type, hands the path to the GL view, then loads it in the
   * core; on success it stores the content info and shows either the advert or the GL content,
   * otherwise it reports a code and finishes the activity.
   */
  private void startContent(String contentDir, String documentFile) {

    // Runs before any document check, so the .nomedia entry exists even when no document is found.
    createNoMedia(contentDir);

    // The core is initialised before loading; onDestroy pairs it with CoreLib.uninit.
    CoreLib.init();

    String docPath = "";

    // With no file name the first default document that exists wins; when none exists, code 2001
    // is reported and the activity finished.
    if (documentFile.equals("")) {
      docPath = contentDir + '/' + DOC_FILE_DBX;
      File docFile = new File(docPath);
      if (docFile.exists()) {
        loadContentsType = 1;
      }


      else {
        docPath = contentDir + '/' + DOC_FILE_ST;
        File docFileST = new File(docPath);

        if (docFileST.exists()) {
          loadContentsType = 0;
        }

        else {
          docPath = contentDir + '/' + DOC_FILE_DBPLAYER;
          File docFileDBPlayer = new File(docPath);

          if (docFileDBPlayer.exists()) {
            loadContentsType = 2;
          }

        else {
          if (mOnErrorListener != null) {
            mOnErrorListener.onError(2001);
          }
          mActivity.finish();
          return;
        }
      }
    }

    }

    else {

      // A given file name must exist inside contentDir, otherwise code 2001 is reported and the
      // activity finished.
      docPath = contentDir + '/' + documentFile;

      File docFile = new File(docPath);

      if (docFile.exists()) {

          // The type comes from the text after the last dot: "book.v2.dbx" splits to book, v2, dbx
          // and gives 1; a name without a dot uses the whole name and falls to type 0.
          String[] nameParts = documentFile.split("\\.");
          String extension = nameParts[nameParts.length-1];


          if (extension.equals("dbx")) {
            loadContentsType = 1;
          }

          else if ("dbplayer".equals(extension)) {
            loadContentsType = 2;
          }

          else {
            loadContentsType = 0;
          }


      }

      else {
          if (mOnErrorListener != null) {
            mOnErrorListener.onError(2001);
          }
          mActivity.finish();
          return;
        }

      }


    if (!docPath.equals("")) {
      // The GL view receives the path before CoreLib.loadContent runs.
      mGlView.startContent(docPath);
    }

    else {
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2102);
      }

      mActivity.finish();
    }

    // Any video player left from earlier content is hidden before the new document loads.
    VideoManager.hideVideoPlayer();


    System.out.println("开始打开书籍 " + docPath);
    // loadContent returns an error string; only the exact text "NO_ERROR" counts as success.
    String errStr = CoreLib.loadContent(docPath, 0, 0, null);
    if (errStr.contentEquals("NO_ERROR")) {
      setContentDir(contentDir);
      System.out.println("NO_ERROR=========");
      ContentInfo contentInfo = new ContentInfo();
      CoreLib.getContentInfo(contentInfo);
      setContentInfo(contentInfo);
      // When the core's user type check holds, only the advert view is added here and
      // showGLContent is not called by this method.
      if (CoreLib.checkUserType())
        showAdvert();
      else
        showGLContent();
    }

    else if (errStr.contentEquals("Could not open file: Object version mismatch")) {
      // Each known error text maps to its own code and unknown text gets 2002; in every case
      // errorMessage toasts the text and finishes the activity.
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2005);
      }
      errorMessage(errStr);
    }

    else if (errStr.contentEquals("Could not open file: Could not read blocked Actions")) {
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2007);
      }

      errorMessage(errStr);
    }

    else if (errStr.contentEquals("Could not open file: The content produced in the later version.")) {
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2008);
      }
      errorMessage(errStr);

    } else {
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2002);
      }
      errorMessage(errStr);
    }
  }

  /**
   * Adds the content views and starts the main loop, resource updater and background music;
   * calling it clears firstview, which turns on touch handling and the lifecycle methods.
   */
  public void showGLContent()

  {
    // The GL view is added before the aspect bars so the bars draw over it.
    addView(mGlView);
    addView(mAspectBar1);
    addView(mAspectBar2);
    getMenuBarView().init();

    // A previously shown advert is raised so it keeps covering the newly added GL content.
    if (advertView != null)
      advertView.bringToFront();

    System.out.println("NO_ERROR=========111111");
    // These three assignments plus the post start the loop the same way onResume restarts it.
    firstview = false;
    mRunMainLoop = true;
    mIsMTopLayoutPause = false;
    mMainLoopHandler.post(mMainLoopCallback);
    // start resource loader thread
    mResUpdater = new ResUpdater(getContentDir(), getResDownloadURL());
    System.out.println("NO_ERROR=========ddddddd22");

    mResUpdater.resListInit();

    System.out.println("NO_ERROR=========ddddddd33");
    //start background audio
    AudioManager.startBackGroundMusic();
    System.out.println("NO_ERROR=========22222");
  }

  /**
   * Adds a full advert view; positionAdvertView places it in the content area on size and
   * orientation changes.
   */
  private void showAdvert() {
    advertView = new AdvertView(mActivity, this);
    this.addView(advertView);
  }

  public void dismissAdvert() {
    removeView(advertView);
  }

  /*
      发送统计数据
   */
  private void sendPhoneData(String bookName) {
    try {
      // Unsent records accumulate in the CACHE_GRAB_DATA preference as a JSON array; each call
      // appends one record, so earlier records stay queued when a send fails.
      String cacheGrabData = PrefUtils.getString("CACHE_GRAB_DATA", null, mActivity);
      JSONArray array;
      if (cacheGrabData == null) {
        array = new JSONArray();
      } else {
        array = new JSONArray(cacheGrabData);
      }

      JSONObject object = new JSONObject();
      object.put("deviceName", Build.MODEL);//设备名称
      object.put("bookName", bookName);//书籍名称
      object.put("openTime", System.currentTimeMillis());//打开时间
      String deviceId = new DeviceUuidFactory(mActivity).getDeviceUuid().toString();
      object.put("deviceId", deviceId);
      array.put(object);
      PrefUtils.putString("CACHE_GRAB_DATA", array.toString(), mActivity);
      // The whole cached array is sent on a new thread, and a non-empty response removes the
      // cache.
      if (NetWorkUtils.isNetWorkAvailable(mActivity)) {
        final String json = array.toString();
        new Thread() {
          @Override
          public void run() {
            String result = HttpRequest.sendPost("https://stats.example:8011/rest/openinfo", json);
            if (!TextUtils.isEmpty(result)) {
              //success
              PrefUtils.remove("CACHE_GRAB_DATA", mActivity);
            }
          }
        }.start();
      }
    } catch (Exception e) {
      // Any JSON, preference or device id failure is printed and otherwise ignored.
      e.printStackTrace();
    }
  }

  public int getLoadContentsType() {
    return loadContentsType;
  }

  /**
   * One-time setup run from every constructor: window flags, DPI scale, the GL view, the video,
   * browser and audio managers, camera discovery, menu and selection views, the text input dialog
   * and keyboard detection.
   */
  private void init(Activity context) {

    mActivity = context;
    setWillNotDraw(false); // Necessary for onDraw to be called
    // Android accepts window feature requests only before the activity's content view is set.
    mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // initialize message queues
    BroadcastMessageQueue.init();

    // initialize baseline content metrics and display resolution
    int screenSize = getResources().getConfiguration().screenLayout;

    // The size class masked from screenLayout chooses mDpiScale. E.g. a NORMAL layout (size value
    // 2) fails the XLARGE test (2 & 4 = 0) and the LARGE test (2 & 3 = 2, not 3), then matches
    // NORMAL and gets 2.0; an undefined size keeps the previous static value.
    if ((screenSize & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        mDpiScale = 1.0f;
    } else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
        mDpiScale = 1.5f;
    } else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
        mDpiScale = 2.0f;
    } else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
        mDpiScale = 1.0f;
    }
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // The scaled density, which includes the user's font scale, is what the GL view receives.
    float mRealDpi = metrics.scaledDensity;

    mGlView = new MGLSurfaceView(context, this, mRealDpi);

    // initialize video manager to be ready to play videos as required
    VideoManager.init(context, this);

    // initialize browser manager
    BrowserManager.init(context, this);

    // initialize audio manager
    AudioManager.init();

    // check if we can support the camera
    if (checkCameraHardware(mActivity)) {
      // Before Gingerbread the multi-camera API is missing, so one camera with id 0 is assumed;
      // otherwise the loop keeps the last back-facing id. checkCameraHardware reports 2611 through
      // the error listener during construction when the feature is absent.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        this.numberOfCameras = 1;
        this.defaultCameraId = 0;
      } else {
        numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
          Camera.getCameraInfo(i, cameraInfo);
          if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            defaultCameraId = i;
          }
        }
      }
    } else {
      numberOfCameras = 0;
      defaultCameraId = 0;
    }

    // The bars are static, so a new instance replaces bars created by an earlier one.
    mAspectBar1 = new MImageView(mActivity);
    mAspectBar2 = new MImageView(mActivity);

    // Static menu bar shared with the static helpers; it is created here and initialised later in
    // showGLContent.
    setMenuBarView(new MenuBarView(mActivity, this));
    mTextSelectHandlerBarView = new TextSelectHandlerBarView(mActivity, this);
    mTextSelectHandlerBarView.init();

    // Container for all text edit views; it is the dialog's content, so showing the dialog shows
    // every EditText added to it.
    editTextViewlayout = new LinearLayout(mActivity);
    AlertDialog.Builder alert_builder = new AlertDialog.Builder(mActivity);
    alert = alert_builder.create();
    // Strings are looked up by name in the host app's package, so the app must define
    // input_text_messege and ok.
    alert.setTitle(getResources().getString((getResources().getIdentifier("input_text_messege", "string", mActivity.getPackageName()))));
    alert.setView(editTextViewlayout);
    alert.setButton(getResources().getString(getResources().getIdentifier("ok", "string", mActivity.getPackageName())), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    // edit text 출력시 키보드 입력칸 가려지는거 대응
    final MTopLayout layout = this;

    // Keyboard state is inferred on each global layout by comparing the visible window frame with
    // the root view height.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout()

      {


        // E.g. root height 2000 and visible bottom 1200 give keypadHeight 800, above 2000 * 0.15 =
        // 300, so the keyboard counts as open.
        Rect r = new Rect();

        layout.getWindowVisibleDisplayFrame(r);

        int screenHeight = layout.getRootView().getHeight();

        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.

        // keyboard is opened

        if (!mKeyBoardOpen) {

          // Only the transition to open acts: the memo dialog moves to BOTTOM and is set back to
          // TOP 100 ms later on a new main-thread Handler.
          mTextSelectHandlerBarView.getEditTextMemoDialog().setGravity(Gravity.BOTTOM);

          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              mTextSelectHandlerBarView.getEditTextMemoDialog().setGravity(Gravity.TOP);
            }
          }, 100L);

          mKeyBoardOpen = true;
          }
        }

        else {
            // keyboard is closed
          if (mKeyBoardOpen) {
            // On the transition to closed the memo dialog returns to TOP.
            mTextSelectHandlerBarView.getEditTextMemoDialog().setGravity(Gravity.TOP);
            mKeyBoardOpen = false;
          }
        }
      }



    });

  }

  /**
   * Restarts the loop, audio, core and resource updater only once content is shown.
   */
  public void onResume() {
    if (!firstview) {
      mRunMainLoop = true;
      mIsMTopLayoutPause = false;
      AudioManager.loadAllAudio();
      CoreLib.resume();
      mMainLoopHandler.post(mMainLoopCallback);
      if (mResUpdater.getIsInit()) {
        mResUpdater.onResume();
      }
      AudioManager.resumeOnActivityResume();
      AudioManager.resumeBackGroundMusic();
    }

    // The first call after construction or onDestroy only clears firstResume; later calls resume
    // video.
    if (firstResume) {
      firstResume = false;
    } else {
      VideoManager.resume();
    }
  }

  /**
   * Stops the loop after the queued pass, saves and pauses audio, ends recording, pauses video and
   * the core, and releases the camera.
   */
  public void onPause() {
    if (!firstview) {
      System.out.println("toplayout pause");
      mRunMainLoop = false;
      mIsMTopLayoutPause = true;
      AudioManager.saveAllAudio();
      AudioManager.endRecord();
      VideoManager.pause();
      CoreLib.pause();
      disableCamera();
      // Cleared here, so a rotatable video must set the flag again after resuming.
      mRotatableVideo = false;
      if (mResUpdater.getIsInit()) {
        mResUpdater.onPause();
        System.out.println("mResUpdater pause");
      }
      AudioManager.pauseOnActivityPause();
      AudioManager.pauseBackGroundMusic();
    }
  }

  /**
   * Tears down everything that showGLContent and init started; firstResume is reset even when
   * content was never shown.
   */
  public void onDestroy() {
    if (!firstview) {
      mRunMainLoop = false;
      // Unlike onPause, the queued pass is removed, so no frame runs after CoreLib.uninit below.
      mMainLoopHandler.removeCallbacks(mMainLoopCallback);
      // The app object map is static, so clearing it here empties it for every instance.
      mAppObjects.clear();
      AudioManager.onDestroy();
      AudioManager.stopAllAudio();
      AudioManager.endRecord();
      // The current page is saved before the core is uninitialised; update reads it back from the
      // content directory on the next open.
      CoreLib.saveMemoryPreviousPage();
      VideoManager.onDestroy();
      BrowserManager.onDestroy();
      removeView(mPreview);

      mGlView.onDestroy();
      ViewLayout.setWidthRate(-1234);
      ViewLayout.setHeightRate(-1234);

      CoreLib.uninit();
      if (mResUpdater.getIsInit()) {
        mResUpdater.onDestroy();
      }
      AudioManager.stopBackGroundMusic();
    }

    // Makes the next onResume skip the video resume again.
    firstResume = true;
  }

  /**
   * Measures every child with the parent specs; children with other layout params are measured but
   * ignored when sizing. E.g. a child at x = 100 measured 300 wide makes this layout at least 400
   * wide, before resolveSize applies the spec.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int maxWidth = 0;
    int maxHeight = 0;

    final int count = getChildCount();

    super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    // the size covers the right and bottom edges of all positioned children
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {

        final ViewGroup.LayoutParams vlp = child.getLayoutParams();
        if (vlp instanceof LayoutParams) {
          LayoutParams lp = (LayoutParams)vlp;
          int childRight = lp.x + child.getMeasuredWidth();
          int childBottom = lp.y + child.getMeasuredHeight();
          maxWidth = Math.max(maxWidth, childRight);
          maxHeight = Math.max(maxHeight, childBottom);
        }
      }
    }

    maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
    maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
    this.setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));

  }
  /**
   * Children added without params get wrap_content at the origin.
   */
  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT,
        0,
        0);
  }

  /**
   * Absolute layout params: x and y are pixel offsets from this layout's top-left, and
   * positionView overwrites them along with width and height.
   */
  public static class LayoutParams extends ViewGroup.LayoutParams {
    public int x;
    public int y;

    public LayoutParams(int w, int h, int x, int y) {
      super(w, h);
      this.x = x;
      this.y = y;
    }

    /**
     * Copies only width and height; x and y stay at Java's default of 0.
     */
    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }
  }

  /**
   * Runs on every layout pass, including the one prepareFrame forces each frame. It requests the
   * content orientation: 0 sensor landscape, 1 sensor portrait, 2 chosen from the scaled content
   * size, landscape when width is not less than height.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Full-screen video hides every app object with GONE and collapses the inline video region to
    // zero.
    if (VideoManager.isFullScreen()) {
      setAppObjectsVisible(false);
      VideoManager.setRegion(0, 0, 0, 0);
    }
    // With a rotatable video flagged the orientation is requested even before content is shown;
    // otherwise only after showGLContent has cleared firstview.
    if (mRotatableVideo) {
      switch (mContentInfo.getOrientation()) {
        case 0: {
          mActivity
              .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
          break;
        }
        case 1: {
          mActivity
              .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
          break;
        }
        case 2: {
          // auto: if the aspect ratio is greater than a square, then landscape
          if (mContentWidth < mContentHeight) {
            mActivity
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
          } else {
            mActivity
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
          }
          break;
        }
      }
    } else {
      if (!firstview) {
        switch (mContentInfo.getOrientation()) {
          case 0: {
            mActivity
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            break;
          }
          case 1: {
            mActivity
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            break;
          }
          case 2: {
            // auto: if the aspect ratio is greater than a square, then landscape
            if (mContentWidth < mContentHeight) {
              mActivity
                  .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
              mActivity
                  .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            break;
          }
        }
      }
    }
    // Repositioning runs before children are placed, so the new x and y apply in this same pass,
    // while sizes follow only after the next measure.
    if (mOrientationChanged) {
      positionGlView();
      if (advertView != null)
        positionAdvertView();
      mOrientationChanged = false;
    }

    //walk through each child, and place it at the position in its layout params
    final int count = getChildCount();

    // Each visible child with this class's params is placed at its x and y with its measured size.
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);

      if (child.getVisibility() != GONE) {
        final ViewGroup.LayoutParams vlp = child.getLayoutParams();
        if (vlp instanceof LayoutParams) {
          LayoutParams lp = (LayoutParams)vlp;
          int left = lp.x;
          int top = lp.y;
          child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
      }
    }

  }

  /**
   * Frames run here only while app objects changed recently; prepareFrame and finishFrame bracket
   * the drawing of the children.
   */
  @Override
  public void dispatchDraw(Canvas canvas) {
    if(appObjectsChanged()){
      prepareFrame();
    }
    long drawingTime = getDrawingTime();
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == VISIBLE) {
        Rect clip = null;
        if (child instanceof MImageView) {
          clip = mViewClipRegions.get(child);
        }

        // With the app layer hidden, only the GL view is drawn and every other visible child is
        // skipped.
        if (mShowAppLayer || (child == mGlView)) {
          drawChild(canvas, child, drawingTime);
        }
      }
    }

    // The check is made again after drawing, so a frame in which prepareFrame reset the timestamp
    // to 0 skips finishFrame here.
    if(appObjectsChanged()){
      finishFrame();
    }
  }

  public boolean appObjectsChanged() {
    return mAppObjectsChangedTime > 0;
  }

  /**
   * Per-frame work: polls SupportInfo and acts on each flag in a fixed order, drains the broadcast
   * queue, updates and draws the GL view, syncs app objects and text edits, then forces measure
   * and layout. The flags are independent, so several actions can run in one frame.
   */
  private void prepareFrame() {
    //get the core support info, and do action user request
    CoreLib.checkSupportInfo(mSupportInfo);

    //auto capture and take photo

    if (openCameraAndTakePhoto){
      // The permission request and the camera activity start happen in the same step, then the
      // flag is cleared so this runs once.
      PermissionUtils.requestCameraPermission(mActivity);
      Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

      mActivity.startActivity(intent);
      openCameraAndTakePhoto = false;
    }
    //take the picture camera callback
    if (mSupportInfo.photoTakePicture){
        takePictureCamera();
        }

    //camera switch
    if (mSupportInfo.photoCameraSwitch) {
      switchCameraFrontBehind();
    }

    //take a screenshot
    if (mSupportInfo.photoSave && mCamera == null) {

      // The saved region comes from the photoSave fields; a non-null path triggers the toast.
      String captureimagePath = screenCapture(false);
      Log.i("DBPlayer", captureimagePath+"");
      if(captureimagePath != null) {
        Toast.makeText(mActivity, getResources().getIdentifier("screen_capture_msg", "string", mActivity.getPackageName()), Toast.LENGTH_SHORT).show();
      }
    }

    //open the albums
    if (mSupportInfo.photoAlbum) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      // albums result code : 111
      mActivity.startActivityForResult(intent, 111);
    }

    //open the photo camera
    if (mSupportInfo.photoCameraOn) {
      // if the camera doesn't opened, opened it.
      // if the camera is already open, close it
      Log.i("DBPlayer", "Core Call ActiveCamera");

        if (mCamera == null) {
        Log.i("DBPlayer", "photoCameraOn Parameter : " + mSupportInfo.photoCameraOnX + " / " + mSupportInfo.photoCameraOnY
        + " / " + mSupportInfo.photoCameraOnWidth + " / " + mSupportInfo.photoCameraOnHeight);
        // Core coordinates are in content space, so half the letterbox margin is added. E.g.
        // display width 1920 with content width 1440 gives shift_x 240.
        int shift_x = (int)((mDisplayWidth - mContentWidth) / 2);
        int shift_y = (int)((mDisplayHeight - mContentHeight) / 2);

        activeCamera(mSupportInfo.photoCameraOnX + shift_x, mSupportInfo.photoCameraOnY + shift_y,
            mSupportInfo.photoCameraOnWidth, mSupportInfo.photoCameraOnHeight);
      } else
        disableCamera();
    }

    // close the camera.
    if (mSupportInfo.cameraOff) {
      disableCamera();
    }
    // add photo camera off action
    if(mSupportInfo.photoCameraOff){
      disableCamera();
    }


    if(mSupportInfo.clearSelectedTextPart)
    {
      mTextSelectHandlerBarView.closeSelectBar();
    }

    // The selection bar opens only while the menu dim overlay is GONE.
    if (mSupportInfo.showSelectedTextPart && getMenuBarView().getDim().getVisibility() == View.GONE) {
      mTextSelectHandlerBarView.showSelectBar();
    }

    if (mSupportInfo.isSelectedMemo && getMenuBarView().getDim().getVisibility() == View.GONE) {
      mTextSelectHandlerBarView.showSelectBar();
    }

    // web url
    if (mSupportInfo.showUrl) {
      String url = mSupportInfo.url;
      if (!url.contains("://")) {
        if (url.startsWith("https")) {
          url = "https://" + url;
        } else if (url.startsWith("http")) {
          url = "http://" + url;
        } else {
          url = "http://" + url;
        }
      }

      Log.i("DBPlayer", "url:"+url);
      Uri webpage = Uri.parse(url);
      Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
      // A url that no activity can open reports code 2004 and is logged.
      try {
          mActivity.startActivity(myIntent);
        } catch (Exception e) {
        if (mOnErrorListener != null) {
          mOnErrorListener.onError(2004);
        }
          Log.i("DBPlayer", "Couldn't open URL: " + url + ". " + e.getMessage());
      }
    }

    // aspect ratio parameter
    if (mSupportInfo.setPreserveAspectRatio) {
      // The views are repositioned at once so the content size used by later steps matches the new
      // mode.
      mPreserveAspectRatio = mSupportInfo.preserveAspectRatio;
      positionGlView();
      positionAdvertView();
    }

    // application object layer parameter.
    if (mSupportInfo.setShowAppLayer) {
      // Applies to the next draw and the next positionAppObjects call.
      mShowAppLayer = mSupportInfo.showAppLayer;
    }

    //Call phone number or open app url
    if (mSupportInfo.showAppLaunchUrl) {
      String url = mSupportInfo.appLaunchUrl;
      // tel: URIs open the dialer with ACTION_DIAL; anything else goes to ACTION_VIEW. Launch
      // failures report code 2003.
      if (url.startsWith("tel:"))
      {
        Uri webpage = Uri.parse(url);
        Intent myIntent = new Intent(Intent.ACTION_DIAL, webpage);
        try {
            mActivity.startActivity(myIntent);
          } catch (Exception e) {
            Log.i("DBPlayer", "Couldn't open appLaunchUrl: " + url + ". "
              + e.getMessage());
            mOnErrorListener.onError(2003);
        }
      }
        // url
      else
      {
        Uri webpage = Uri.parse(url);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            mActivity.startActivity(myIntent);
          } catch (Exception e) {
            Log.i("DBPlayer", "Couldn't open appLaunchUrl: " + url + ". "
              + e.getMessage());
            mOnErrorListener.onError(2003);
        }
      }

    }

    if(mSupportInfo.ispageName)
    {
      // The page change listener fires only when the reported name differs from the stored one.
      if(!pageName.equals(mSupportInfo.pageName))
      {
        pageName = mSupportInfo.pageName;

        // The listener receives the core's current article and scene indices.
        if (mOnPageChangeListener != null)
          mOnPageChangeListener.onPageChange(CoreLib.getMagazineDocumentTemplateCurArticle(), CoreLib.getMagazineDocumentTemplateCurScene());

        // multi move zoom false
        isMultiMove = false;
      }

      // The bookmark icon is refreshed on every frame that carries a page name, even when the page
      // is unchanged.
      getMenuBarView().bookmarkImageChanged(hasBookmark);

    }

    //share button
    if (mSupportInfo.isshareMsg) {
      if (mOnShareListener != null) {
        mOnShareListener.onShare();
      }
    }

    // add vibrate
    if(mSupportInfo.isVibrateAction)
    {
      // vibrateActionTime is passed to Vibrator.vibrate as milliseconds.
      Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

      v.vibrate(mSupportInfo.vibrateActionTime);
    }

    // add score popup
    if(mSupportInfo.showScorePopup)
    {
      // The message is the localized your_score_is string followed by the score and a period.
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setPositiveButton(getResources().getString(getResources()
          .getIdentifier("ok", "string", mActivity.getPackageName())),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
      builder.setMessage(mActivity.getString(getResources().getIdentifier("your_score_is", "string", mActivity.getPackageName())) + mSupportInfo.rateScorePopup+".");
      builder.show();
    }

    //add wrong popup
    if(mSupportInfo.showAllQuestionPopup){
      // Shows the localized v_question_uncompleted_check message with a single ok button.
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setMessage(getResources().getString((getResources().getIdentifier("v_question_uncompleted_check", "string", mActivity.getPackageName())))).setNeutralButton(getResources().getString(getResources().getIdentifier("ok", "string", mActivity.getPackageName())), null);

      AlertDialog dialog = builder.create();
      dialog.show();
    }

    if(mSupportInfo.checkSceneCorrectMessage)
    {
      Log.i("DBPlayer","mSupportInfo.checkSceneCorrectMessage");
    }

    //add check incorrect question id
    if(mSupportInfo.checkSceneCorrectMessage){
      // Reads each scene correct message from the core by index 0 to count - 1 and logs its page
      // and answer counts.
      ArrayList<SceneCorrectMessage> scmList = new ArrayList<>();
      int messageCount = CoreLib.getSceneCorrectMessageCount();

      for(int i = 0 ; i<messageCount; i++){
        SceneCorrectMessage scm = new SceneCorrectMessage();
        CoreLib.getSceneCorrectMessage(scm,i);
        scmList.add(scm);
        Log.i("DBPlayer",i+" ScenePage : " + scm.getScenePage() +" CorrectAnswerCnt : "+ scm.getCorrectAnswerCnt() +" TotalQuestionCnt : " + scm.getTotalQuestionCnt());
      }

    }

    //check user retry button click
    if(mSupportInfo.checkRetrying){
      // On retry every EditText is dropped from the map and the dialog layout, so the next show
      // operation creates fresh ones.
      mTextEditObjects.clear();
      editTextViewlayout.removeAllViews();
    }
    //check resource list update
    if(mSupportInfo.checkResourceList){
      // With the updater initialised, the current and next resource lists go to it; otherwise
      // CoreLib.setStopLoading(false) is called instead.
      if (mResUpdater.getIsInit()) {
        mResUpdater.curResUpdate(mSupportInfo.resourceList, mSupportInfo.nextResourceList);
      }

      else {
        CoreLib.setStopLoading(false);
      }

    }

    //check isQuestionCameraOpen
    if(mSupportInfo.isQuestionCameraOpen){

      openQuestionCamera();

    }

    // check subjective question jsonData
    if(mSupportInfo.isQuestionsJsonData){
      // Forwards the subjective question JSON string to the listener.
      mOnQuestionJsonListener.onQuestionJsonToString(mSupportInfo.questionsJsonString);
    }
    //check multi move zoom event
    if(mSupportInfo.isMultiMoveEvent){
      // Stays set until the next page change clears it.
      isMultiMove = true;
    }
    // Send broadcast messages for all queued messages. We queue up messages to coalesce them.
    while (BroadcastMessageQueue.size() > 0) {
      // Each message goes to the message listener first, then to the fixed handlers below; with
      // the default listener in place, capture messages are handled there and skipped here.
      String message = BroadcastMessageQueue.poll();
      //sends message user used a listener
      if (mOnMessageListener != null) {
        mOnMessageListener.onMessage(message);
      }
      // "__close" calls the close listener, whose default finishes the activity.
      if(message.contentEquals("__close"))
        mOnCloseListener.onClose();
      // the default message listener above already captures and sets the wallpaper
      if (mOnMessageListener == null && message.contentEquals("__capture")) {
        getScreenCaptrue();
      }
      if (mOnMessageListener == null && message.startsWith("capture")) {
        setWallpaper();
      }
      // Bookmark messages notify the listener with the current article and scene, update the icon,
      // then reload the core's bookmark lists.
      if(message.startsWith("__bookmarkon")){
         if (mOnBookmarkChangeListener != null) {
           mOnBookmarkChangeListener.onBookmarkChange(CoreLib.getMagazineDocumentTemplateCurArticle(),
               CoreLib.getMagazineDocumentTemplateCurScene(), true);
         }
            getMenuBarView().bookmarkImageChanged(true);
            CoreLib.getBookmarksListDataInit();
            CoreLib.getBookmarksThumbnailListDataInit();
      }
      if(message.startsWith("__bookmarkoff")){
        if (mOnBookmarkChangeListener != null) {
          mOnBookmarkChangeListener.onBookmarkChange(CoreLib.getMagazineDocumentTemplateCurArticle(),
              CoreLib.getMagazineDocumentTemplateCurScene(), false);
        }
        getMenuBarView().bookmarkImageChanged(false);
        CoreLib.getBookmarksListDataInit();
        CoreLib.getBookmarksThumbnailListDataInit();
      }
    }

    // update() reports whether the GL view needs redrawing; the matching buffer swap happens later
    // in finishFrame.
    mGlRedraw = mGlView.update();
    if (mGlRedraw) {
      mGlView.draw();
    }

    //get the core object need to display and positon
    handleAppObjects();
    // Text edits are handled after app objects; positionAppObjects then reports whether any
    // object's info differs from its last frame.
    handleTextEditObjects();
    boolean changed = positionAppObjects();
    // A change stamps the current time; without change the stamp is cleared once more than
    // mAppObjectsChangedReportDuration has passed.
    long current = System.currentTimeMillis();
    if(changed){
      mAppObjectsChangedTime = current;
    }
    else{
      if(current - mAppObjectsChangedTime > mAppObjectsChangedReportDuration){
        mAppObjectsChangedTime = 0;
      }
    }
     
    //update the current content size, and aspect ratio
    measure(0, 0);
    // The preceding measure(0, 0) passes UNSPECIFIED specs, so children take their own sizes; this
    // layout call applies the positions set during the frame within the current bounds.
    layout(0, 0, getRight(), getBottom());

  }

  /**
   * Second half of a frame: swaps GL buffers when this frame drew, then places the aspect bars,
   * the thumbnail view and the menu view.
   */
  private void finishFrame() {
    if (mGlRedraw) {
      mGlView.swapBuffers();
    }

    // Bars are computed from the scaled content size, or from the video size during full-screen
    // playback.
    int contentWidth = (int)getContentWidth();
    int contentHeight = (int)getContentHeight();

    //aspect ratio
    if (mPreserveAspectRatio) {
      if(VideoManager.isPlayingFullscreenVideo() ){
        contentWidth = VideoManager.getVideoWidth();
        contentHeight = VideoManager.getVideoHeight();
      }
      // When content fills the display height the margins are left and right. E.g. display
      // 1920x1080 with content 1440x1080 gives halfWidth 240: bar 1 at x 0 with width 240, bar 2
      // starting at x 1680. Otherwise the bars go top and bottom.
      if(getDisplayHeight() == contentHeight){
        int halfWidth = (int)(getDisplayWidth() - contentWidth) / 2;
        positionView(mAspectBar1, 0, 0, halfWidth, contentHeight);
        positionView(mAspectBar2, (int)getDisplayWidth() - halfWidth, 0, (int)getDisplayWidth(), (int)getDisplayHeight());
      }
      else{
        int halfHeight = (int)(getDisplayHeight() - contentHeight) / 2;
        positionView(mAspectBar1, 0, 0, (int)getDisplayWidth(), halfHeight);
        positionView(mAspectBar2, 0, (int)getDisplayHeight() - halfHeight, (int)getDisplayWidth(), (int)getDisplayHeight());        
      }
    } else {
      // Without aspect preservation both bars collapse to zero size.
      positionView(mAspectBar1, 0, 0, 0, 0);
      positionView(mAspectBar2, 0, 0, 0, 0);
    }

    // The thumbnail view only exists after update restores the previous page, which is what this
    // flag tracks.
    if(previousPageRestored){
      //full view for thumbnail
      positionView(mThumbnailModeView.getThumbnailView(), 0, 0, 
              (int)getDisplayWidth(), (int)getDisplayHeight());
    }
    // Re-applied every frame so an inline region set during the frame is collapsed again while in
    // full screen.
    if(VideoManager.isFullScreen()){
      VideoManager.setRegion(0, 0, 0, 0);
    }
    //tool bar
    positionView(getMenuBarView().getMenuView(),
        getMenuBarView().getToolbarDX()-getMenuBarView().getToolbarSideWidth(), 0,
        getMenuBarView().getToolbarLayoutViewWidth(), (int)getDisplayHeight());
  }

  /**
   * Only flags the change; onLayout does the repositioning on the next pass.
   */
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mOrientationChanged = true;
  }

  /**
   * Frame path the main loop uses when no app object changed recently: both halves of the frame
   * run without a draw pass.
   */
  private void update() {
    //update the screen
    prepareFrame();
    finishFrame();

    // on the first redraw, load the text features and restore the previously opened page
    if(!previousPageRestored && mGlRedraw){
      Log.i("DBPlayer","LoadXml path =" + getContentDir());
      // Only the result is logged; the restore below runs whether or not the text features loaded.
      if(CoreLib.readTextFeatures(getContentDir())){
        Log.i("DBPlayer", "LoadXml Complated");
      }
      else{
        Log.i("DBPlayer", "LoadXml Failed");
      }

      // Reads the page saved by CoreLib.saveMemoryPreviousPage in onDestroy, if the file exists.
      File readMemoryPreviousPageFile = new File(getContentDir() + "/" + "__documentOptions.xml");
      if(readMemoryPreviousPageFile.exists()){
        try (FileInputStream fis = new FileInputStream(readMemoryPreviousPageFile)) {
          InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
          BufferedReader br = new BufferedReader(isr);

          // The first line is split on commas and colons: the article follows the colon in the
          // first field, the page the colon in the second with any } removed. E.g. {a:3,p:5} moves
          // the core to article 3, page 5.
          String[] entries = br.readLine().split(",");
          String[] articles = entries[0].split(":");
          String pages = entries[1].split(":")[1].replaceAll("\\}","");
          CoreLib.magazineDocumentTemplateSceneChangeTo(Integer.parseInt(articles[1]),Integer.parseInt(pages));

        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // After the restore the contents list is loaded, the thumbnail view created and the menu
      // raised above it; setting the flag makes this block run once.
      CoreLib.getContentsListDataInit();
      mThumbnailModeView = new ThumbnailModeView(mActivity, this);
      mThumbnailModeView.init();
      getMenuBarView().getMenuView().bringToFront();
      previousPageRestored = true;
    }
  }

  /**
   * Full-screen playback is ended through VideoManager; inline playback is reported to the core as
   * stopped, both generally and for VideoManager.mVideoId.
   */
  public void stopVideo() {
    if (VideoManager.isPlayingFullscreenVideo() ) {
      VideoManager.deactivate();
    } else {
      CoreLib.notifyVideoStopped();
      CoreLib.notifyVideoStoppedById(VideoManager.mVideoId);
    }
  }

  /**
   * Sends the same stopped notifications as inline stopVideo.
   */
  public void notifyVideoError() {
    CoreLib.notifyVideoStopped();
    CoreLib.notifyVideoStoppedById(VideoManager.mVideoId);
  }

  /**
   * Applies the core's queued app object operations; skipped entirely while video is full screen.
   */
  private void handleAppObjects() {
    if(!VideoManager.isFullScreen() && CoreLib.existsAppObjectOperations()){
      AppObjectOperation[] appObjOps = CoreLib.checkAppObjectOperations();
      for(AppObjectOperation  appObjOp : appObjOps){
        Log.i("DBPlayer", "appobj type : " + appObjOp.type);
        // type 1 creates an app object, any other type removes it
        if(appObjOp.type == 1){
            // appObjectType 0 is an image, otherwise html
            if(appObjOp.appObjectType == 0){  
              MImageView view = new MImageView(mActivity);
              Bitmap bitMap_AppObj;
              // Image paths are relative to the content directory. When decoding fails on a .dbr
              // file, CoreLib.thumbailDecode is called and decoding is tried again.
              String appObj_path = getContentDir() + "/" + appObjOp.stringData;

              bitMap_AppObj = BitmapFactory.decodeFile(appObj_path);

              if (bitMap_AppObj == null) {
                String[] pathParts = appObj_path.split("\\.");
                if ((pathParts[pathParts.length-1]).equals("dbr")) {
                  CoreLib.thumbailDecode(appObj_path);
                }
              }

              bitMap_AppObj = BitmapFactory.decodeFile(appObj_path);

              if (bitMap_AppObj == null) {
                String[] pathParts = appObj_path.split("\\.");
                if ((pathParts[pathParts.length-1]).equals("dbr")) {
                  CoreLib.thumbailDecode(appObj_path);
                }
              }

              // Negative positions become positive shifts passed to the image view with the object
              // size; e.g. x = -30 gives shift_x 30, and non-negative positions give 0.
              int shift_x = 0;
              int shift_y = 0;
              if (appObjOp.x < 0) {
                shift_x = Math.abs(appObjOp.x);
              }
              if (appObjOp.y < 0) {
                shift_y = Math.abs(appObjOp.y);
              }


              view.setImageBitmap(bitMap_AppObj, shift_x, shift_y, appObjOp.width, appObjOp.height);
              // Registered by id with isInit false, so positionAppObjects records its first
              // position as the origin.
              mAppObjects.put(appObjOp.id, new AppObjectData(view));
              addView(view);
            }else{
              // Html objects use a WebView with JavaScript and DOM storage on; links load inside
              // the same WebView because shouldOverrideUrlLoading loads them and returns true.
              WebView view = new WebView(mActivity);
              view.getSettings().setJavaScriptEnabled(true);
              view.getSettings().setDomStorageEnabled(true);
              view.setWebViewClient(new WebViewClient(){
                // overriding method
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  view.loadUrl(url);
                  return true;
                }
              });

              // mode 0 loads a url, otherwise the string is html data
              if (appObjOp.mode == 0) {
                // stringData holds a url for mode 0; otherwise it is passed to loadData as the
                // html text.
                view.loadUrl(appObjOp.stringData);
              }
              else {
                view.loadData(appObjOp.stringData,"text/html", null);
              }


              mAppObjects.put(appObjOp.id, new AppObjectData(view));

              view.requestFocus(View.FOCUS_DOWN);

                // Focus is requested on down and up so inputs inside the page can take the
                // keyboard; returning false lets the WebView still handle the touch.
                view.setOnTouchListener(new OnTouchListener() {

                  @SuppressLint("ClickableViewAccessibility")
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                      case MotionEvent.ACTION_DOWN:
                      case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                          v.requestFocus();
                        }
                        break;
                    }
                    return false;
                  }
                });
              addView(view);
            }
          }
          else {
            // Removal drops the object from the map, its clip region and the layout; clearing
            // isInit means a reused data object would record a new origin.
            AppObjectData data = mAppObjects.remove(appObjOp.id);
            data.isInit = false;
            mViewClipRegions.remove(data.view);
            removeView(data.view);
          }
      }
      // After each batch the aspect bars, dim overlay, select bar and menu view are raised in that
      // order, so the menu ends above any new app object.
      mAspectBar1.bringToFront();
      mAspectBar2.bringToFront();
      mMenuBarView.getDim().bringToFront();
      mTextSelectHandlerBarView.getTextSelectbar().bringToFront();
      getMenuBarView().getMenuView().bringToFront();
    }
  }

 
  /**
   * For each app object, fetches its current info from the core, places its view offset by the
   * letterbox margin, sets its visibility, and returns true if any info differs from the clone
   * kept from the previous call.
   */
  private boolean positionAppObjects() {
    boolean changed = false;
    Iterator<Map.Entry<Long, AppObjectData>> it = mAppObjects.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<Long, AppObjectData> pairs = it.next();
        long id = pairs.getKey();

        AppObjectData data = pairs.getValue();
        CoreLib.checkAppObjectInfo(id, mAppObjectInfo);
        // E.g. display 1920x1080 with content 1440x1080 gives shift_x 240 and shift_y 0.
        int shift_x = (int)((getDisplayWidth() - getContentWidth()) / 2);
        int shift_y = (int)((getDisplayHeight() - getContentHeight()) / 2);

        // The first position seen for an object is kept as its origin.
        if(!data.isInit){
          data.isInit = true;
          data.origin_x = mAppObjectInfo.x;
          data.origin_y = mAppObjectInfo.y;
        }
        
        int x, y, width, height;
        if(data.view instanceof MImageView){
          x = mAppObjectInfo.x + shift_x;
          y = mAppObjectInfo.y + shift_y;
          width = mAppObjectInfo.width;
          height = mAppObjectInfo.height;
        }
        else{
          // Non-image views are moved back by their origin and grow by it. E.g. origin (100, 50),
          // current (100, 50) and shift (240, 0) give x 240, y 0, width w + 100, height h + 50.
          x = mAppObjectInfo.x + shift_x - data.origin_x;
          y = mAppObjectInfo.y + shift_y - data.origin_y;
          width = mAppObjectInfo.width + data.origin_x;
          height = mAppObjectInfo.height + data.origin_y;
        }
        positionView(data.view, x, y, width, height);
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = (int)getDisplayWidth();
        int clipBottom = (int)getDisplayHeight();
        // The clip rectangle is the whole display for every object.
        mViewClipRegions.put(data.view, new Rect(clipLeft, clipTop, clipRight, clipBottom));

        // Comparing against a stored clone lets the shared scratch info be overwritten for the
        // next object.
        if (!AppObjectInfo.equals(mAppObjectInfo, data.info)) {
          changed = true;
          data.info = mAppObjectInfo.clone();
        }
        // Visible only when both the app layer and the object are visible; otherwise INVISIBLE,
        // which keeps its layout slot.
        if(mShowAppLayer){
          if(mAppObjectInfo.visible){
            data.view.setVisibility(View.VISIBLE);
          }
          else{
            data.view.setVisibility(View.INVISIBLE);
          }
        }else{
          data.view.setVisibility(View.INVISIBLE);
        }
    }
    return changed;
  }   
  
  /**
   * Applies the core's queued text edit operations; every show operation opens the input dialog,
   * and the soft keyboard is shown or hidden with it.
   */
  private void handleTextEditObjects() {
    if (CoreLib.existsTextEditObjectOperations()) {
      TextEditObjectOperation[] textEditObjOps = CoreLib.checkTextEditObjectOperations();
      InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

      for (TextEditObjectOperation textEditObjOp : textEditObjOps) {
        // type 0 shows a text edit object, type 1 hides the current one
        if (textEditObjOp.type == 0) {
          TextEditObjectInfo textEditObjectInfo = new TextEditObjectInfo();
          CoreLib.checkTextEditObjectInfo(textEditObjOp.id, textEditObjectInfo);

          // An EditText created earlier for the same id is shown, focused, made the current one
          // and given the keyboard again.
          if (mTextEditObjects.containsKey(textEditObjOp.id)) {
            mTextEditObjects.get(textEditObjOp.id).setVisibility(View.VISIBLE);
            mTextEditObjects.get(textEditObjOp.id).setFocusable(true);
            mTextEditObjects.get(textEditObjOp.id).setFocusableInTouchMode(true);
            mTextEditObjects.get(textEditObjOp.id).requestFocus();

            preEditTextId = textEditObjOp.id;

            inputMethodManager.
            showSoftInput(mTextEditObjects.get(textEditObjOp.id), InputMethodManager.SHOW_FORCED);
          } else {
            // New edits are single-line with a Done action and take their font size and style from
            // the core's info for this id.
            EditText editText = new EditText(mActivity);
            editText.setSingleLine();
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setTextSize(textEditObjectInfo.pointSize);
            if (textEditObjectInfo.bold) {
              editText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }

            // Italic overrides the earlier bold-only typeface with BOLD_ITALIC when both are set.
            if (textEditObjectInfo.italic) {
              editText.setTypeface(Typeface.DEFAULT, textEditObjectInfo.bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
            }

            editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));

            String editString = "";
            try {
              editString = new String(textEditObjectInfo.textEditString.getBytes("utf-8"), "utf-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
            editText.setText(editString);

            // Done sends the whole text to the core; returning false keeps the default Done
            // handling.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                  CoreLib.setTextEditObjTextString(editText.getText()+"");
                }
                return false;
              }
            });
            // Every text change is also sent to the core through textEditUpdate.
            TextWatcher textWatcherInput = new TextWatcher() {
              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
              }

              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }

              @Override
              public void afterTextChanged(Editable s) {
                CoreLib.textEditUpdate(s.toString());
              }
            };

            editText.addTextChangedListener(textWatcherInput);
            InputFilter[] filterArray = new InputFilter[1];

            // A core maximum of 0 or less means no practical limit (Integer.MAX_VALUE).
            if (CoreLib.getTextMaxLength() <= 0) {
              filterArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
            }

            else {
              filterArray[0] = new InputFilter.LengthFilter(CoreLib.getTextMaxLength());
            }

            editText.setFilters(filterArray);
            // The new view becomes the current edit and is added to the dialog's layout before it
            // takes focus.
            mTextEditObjects.put(textEditObjOp.id, editText);
            preEditTextId = textEditObjOp.id;
            editTextViewlayout.addView(editText);
            editText.requestFocus();
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

          }
          // Shown after every show operation, whether the EditText was new or reused.
          alert.show();
        } else if(textEditObjOp.type == 1){
            // Hides the current edit and the keyboard; nothing happens when no edit was registered
            // under that id.
            if(mTextEditObjects.get(preEditTextId) != null) {

              mTextEditObjects.get(preEditTextId).setVisibility(View.GONE);

              inputMethodManager.hideSoftInputFromWindow(mTextEditObjects.get(preEditTextId).
                  getWindowToken(), 0);
            }
        }
      }
    }
  }
   
  /**
   * Computes the aspect-fitted content size and its centred origin from this view's size and the
   * content's own size, and requests a fixed orientation from the content's shape. E.g. content
   * 1024x768 (aspect 1.333) on a 1920x1080 view (1.778): the height stays 1080, the width becomes
   * 1440 and the origin (240, 0).
   */
  private void initRealSize(){
    mOrigContentWidth = mContentInfo.getWidth();
    mOrigContentHeight = mContentInfo.getHeight();
    if (mOrigContentWidth < mOrigContentHeight)
    {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    else
    {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    int displayWidth = getWidth();
    int displayHeight = getHeight();
    double contentAspect = mOrigContentWidth / mOrigContentHeight;
    double displayAspect = (double)displayWidth / displayHeight;
    
    // Starts from the full view size, then shrinks whichever dimension overflows the content's
    // aspect.
    setContentWidth(displayWidth);
    setContentHeight(displayHeight);
    if (mPreserveAspectRatio) {
      if (contentAspect > displayAspect) {
        setContentHeight((int)(getContentWidth() / contentAspect));
      } else {
        setContentWidth((int)(getContentHeight() * contentAspect));
      }
    }
    setDisplayWidth(displayWidth);
    setDisplayHeight(displayHeight);

    // The origin centres the content: half the view minus half the content on each axis.
    mContentOrigin.x = (int)(displayWidth / 2 - getContentWidth() / 2);
    mContentOrigin.y = (int)(displayHeight / 2 - getContentHeight() / 2);
  }

  /**
   * Does nothing until the GL view reports loaded content, so size changes before loading leave
   * the sizes unset.
   */
  private void positionGlView() {
    if (mGlView.isContentLoaded()) {
      initRealSize();
      positionView(mGlView,
          mContentOrigin.x, mContentOrigin.y,
          (int)getContentWidth(), (int)getContentHeight());  
      // The video controller is repositioned together with the GL view.
      VideoManager.mControllerView.positionController();
    }
  }

  /**
   * Places the advert over the same centred content area as the GL view.
   */
  private void positionAdvertView() {
    if (advertView != null) {
      initRealSize();
      positionView(advertView,
              mContentOrigin.x, mContentOrigin.y,
              (int)getContentWidth(), (int)getContentHeight());
    }


  }
   
  /**
   * Scales content-space values by the ratio of scaled to original content size and adds the
   * letterbox shift. E.g. original width 1024 shown at 1440 gives x_ratio 1.40625, so x = 100 maps
   * to 140 + shift_x.
   */
  private void positionMImageView(View view, int x, int y, int width, int height) {
    int displayWidth = getWidth();
    int displayHeight = getHeight();
    double contentWidth = getContentWidth();
    double contentHeight = getContentHeight();
    
    double x_ratio = contentWidth / mOrigContentWidth;
    double y_ratio = contentHeight / mOrigContentHeight;
    
    int shift_x = (int)((getDisplayWidth() - getContentWidth()) / 2);
    int shift_y = (int)((getDisplayHeight() - getContentHeight()) / 2);
    
    positionView(view, (int)(x*x_ratio) + shift_x, (int)(y*y_ratio) + shift_y, 
        (int)(width*x_ratio) + shift_x, (int)(height*y_ratio) + shift_y);
  }


  /**
   * Tracking counts as on only while the stationary delay is 0.
   */
  public boolean isTrackVideos() {
    return vidStationaryDelay == 0;
  }

  /**
   * When enabled, renders video screen if it is actively playing at full
   * frame-rate. Disable if static frame to be used for the duration of video
   * playback to improve efficiency.
   *
   * @param enabled true by default
   */
  public void setTrackVideos(boolean enabled) {
    // Disabling stores a delay of 250.
    if (enabled) {
      vidStationaryDelay = 0;
    } else {
      vidStationaryDelay = 250;
    }
  }

  /**
   * Enables the anti-aliasing feature for graphics.
   *
   * @param enable whether anti-aliasing is used
   */
  public void setAntialiasing(boolean enable) {
    mGlView.setAntialiasing(enable);
  }

  /**
   * Gets whether the anti-aliasing feature for graphics is enabled.
   */
  public boolean isAntialiasing() {
    return mGlView.isAntialiasing();
  }

  /**
   * Positions a view in this layout as specified by its LayoutParams
   *
   * @param view
   * @param x
   * @param y
   * @param width
   * @param height
   */
  public static void positionView(View view, int x, int y, int width, int height) {
    // Static, so it relies on the static aspect bars, menu bar and select bar created in init. The
    // view's params must be this class's LayoutParams or the cast throws; a view without params is
    // left unplaced.
    if (view == null)
      return;

      // A video view is made visible, then raised with its cover, controller, app objects, aspect
      // bars, dim, select bar and menu stacked above it in that order.
      if (view instanceof MVideoView) {
          view.setVisibility(View.VISIBLE);
          view.bringToFront();
          VideoManager.bringVideoCoverToFront();
          VideoManager.bringControllerToFront();
      bringAppObjectsToFront();
        mAspectBar1.bringToFront();
        mAspectBar2.bringToFront();

        // The aspect bars show only for inline video without controls; full-screen playback or
        // visible controls hide them.
        if (!VideoManager.isPlayingFullscreenVideo() && !VideoManager.isFullScreen() && !VideoManager.mShowControls) {
            mAspectBar1.setVisibility(View.VISIBLE);
            mAspectBar2.setVisibility(View.VISIBLE);
        } else {
            mAspectBar1.setVisibility(View.INVISIBLE);
            mAspectBar2.setVisibility(View.INVISIBLE);
        }

        mMenuBarView.getDim().bringToFront();

        if (mTextSelectHandlerBarView.getTextSelectbar() != null)
          mTextSelectHandlerBarView.getTextSelectbar().bringToFront();

        if (getMenuBarView() != null)
          getMenuBarView().getMenuView().bringToFront();

      }

    // The new values take effect at the next layout pass, which prepareFrame forces every frame.
    LayoutParams rParams = (LayoutParams)view.getLayoutParams();
    if (rParams != null) {
      rParams.x = x;
      rParams.y = y;
      rParams.width = width;
      rParams.height = height;
      view.setLayoutParams(rParams);
    }
  }

  /**
   * Only this class's LayoutParams count as valid for children.
   */
  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return (p instanceof LayoutParams);
  }

  public void setContentInfo(ContentInfo contentInfo) {
    mContentInfo = contentInfo;
  }

  public ContentInfo getContentInfo() {
    return mContentInfo;
  }
   
  /**
   * Recomputes sizes and repositions before passing the change to the superclass.
   */
  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    positionGlView();
    positionAdvertView();
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Static, so every instance and helper reads the directory of the most recently loaded content.
   */
  public static String getContentDir() {
    return mContentDir;
  }

  public static void setContentDir(String contentDir) {
    mContentDir = contentDir;
  }

  /**
   * Current video position as reported by VideoManager.
   */
  public static int getCurrentVideoTime(){
    return VideoManager.currentTime();
  }

   
  /**
   * Always reports the click as handled after the superclass runs it.
   */
  public boolean performClick() {
    super.performClick();  
    return true;
  }
   
   
  /**
   * Turns touches into core press, move and release events in GL-relative coordinates and handles
   * toolbar dragging. Returns true once content is shown, except while the thumbnail view is
   * visible, so this layout receives the rest of the gesture.
   */
  public boolean onTouchEvent(MotionEvent event) {
    if(firstview){
      return false;
    }

    // Touching while a non-search side menu is open closes the search keyboard.
    if (getMenuBarView().getToolbarSideOpen() && getMenuBarView().getCurentSideMenu() != MenuBarView.SELECT_SIDE_MENU.SEARCH) {
      getMenuBarView().closeSearchKeyboard();
    }

    // While the thumbnail view is visible, touches only close the memo dialog and selection bar
    // and are not consumed.
    if (mThumbnailModeView != null && mThumbnailModeView.getThumbnailView().getVisibility() == View.VISIBLE) {
      mTextSelectHandlerBarView.closeMemoDialog();
      mTextSelectHandlerBarView.closeSelectBar();
      return false;
    }

    // Touching outside an open memo dialog saves the memo before closing it.
    if (mTextSelectHandlerBarView.getMemoDialog().getVisibility() == View.VISIBLE) {
      mTextSelectHandlerBarView.saveMemo();
      mTextSelectHandlerBarView.closeMemoDialog();
    }

    // Delete is enabled when a memo is selected under the front check; otherwise the memo data is
    // cleared and the check repeated with true before deciding.
    if (mTextSelectHandlerBarView.getTextSelectbar().getVisibility() == View.VISIBLE) {
      /*
       * check text select memos
       */
      CoreLib.frontMemosCheck(getSupportInfo());
      if (CoreLib.checkSelectedMemos(false)) {
        mTextSelectHandlerBarView.setDeleteEnabled(true);
      } else {
        mTextSelectHandlerBarView.cleanMemoData();
        CoreLib.frontMemosCheck(getSupportInfo());
        if (CoreLib.checkSelectedMemos(true)) {
          mTextSelectHandlerBarView.setDeleteEnabled(true);
        } else {
          mTextSelectHandlerBarView.setDeleteEnabled(false);
        }

      }
    }

    // Touches in a playing video's region still reach the core but with propagation off.
    boolean propagateEvent = true;
    boolean isVideoPlaying = false;
     
    if (VideoManager.isPlaying() && VideoManager.isTouchingInVideoRegion(event)) {
     isVideoPlaying = true;
    }

    if(isVideoPlaying){
      propagateEvent = false;
    }

    int action = event.getAction();
     
    //masked is the event type
    int maskedAction = action & MotionEvent.ACTION_MASK;

    // Every branch returns early when video is full screen, so the core sees no touches then.
    switch (maskedAction) {
      case MotionEvent.ACTION_DOWN: {
        if(VideoManager.isFullScreen()){
          break;
        }

        // The pointer at index 0 is stored with its GL-relative position for the move handler.
        int pid = event.getPointerId(0);
        mEventPt.set(event.getX(0), event.getY(0));
        mEventPrevCoords.put(pid, new Point2D(mEventPt));

        System.out.println("ACTION_DOWN");

        // A press goes to the core unless a toolbar gesture is active and the first pointer lies
        // outside the GL view.
        if (isTouchingInDrawingRegion(event) || !isOpenToolbar) {
          System.out.println("isTouchingInDrawingRegion " + mEventPt.x + "  y " + mEventPt.y);

          CoreLib.pressEvent(pid, mEventPt.x, mEventPt.y, propagateEvent);
        }

        // A press inside the open toolbar starts a toolbar gesture and restarts a stopped main
        // loop so the toolbar can animate.
        if (getMenuBarView().getToolbarOpen()) {
          Rect toolbar_rect = new Rect(getMenuBarView().getToolbarDX(), 0, getMenuBarView().getToolbarDX() + getMenuBarView().getToolbarWidth(), (int) getDisplayHeight());

          if (toolbar_rect.contains((int) event.getX(0), (int) event.getY(0))) {
            isOpenToolbar = true;
            if (!mRunMainLoop) {
              mRunMainLoop = true;
              mMainLoopHandler.post(mMainLoopCallback);
            }
          }
        }

        break;
      }
      case MotionEvent.ACTION_POINTER_DOWN: {
        if(VideoManager.isFullScreen()){
          break;
        }

        System.out.println("ACTION_POINTER_DOWN");
        //It is necessary to pinpoint any updated part.
        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The pointer index comes from the action's index bits: e.g. action 0x0105 (pointer down
        // at index 1) gives (0x0105 & 0xff00) >> 8 = 1.
        int pid = event.getPointerId(pointerIndex);

        mEventPt.set(event.getX(pointerIndex), event.getY(pointerIndex));
        mEventPrevCoords.put(pid, new Point2D(mEventPt));

        if (isTouchingInDrawingRegion(event) || !isOpenToolbar) {
          CoreLib.pressEvent(pid, mEventPt.x, mEventPt.y, propagateEvent);
        }

        if (getMenuBarView().getToolbarOpen()) {

          Rect toolbar_rect = new Rect(getMenuBarView().getToolbarDX(), 0, getMenuBarView().getToolbarDX() + getMenuBarView().getToolbarWidth(), (int) getDisplayHeight());

          if (toolbar_rect.contains((int) event.getX(pointerIndex), (int) event.getY(pointerIndex))) {
            isOpenToolbar = true;
            if (!mRunMainLoop) {
              mRunMainLoop = true;
              mMainLoopHandler.post(mMainLoopCallback);
            }
          }
        }

        break;
      }
      case MotionEvent.ACTION_POINTER_UP: {
        if(VideoManager.isFullScreen()){
          break;
        }

        System.out.println("ACTION_POINTER_UP");

        //It is necessary to pinpoint any updated part.
        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pid = event.getPointerId(pointerIndex);
        mEventPt.set(event.getX(pointerIndex), event.getY(pointerIndex));
        // The lifted pointer stops being tracked for moves.
        mEventPrevCoords.remove(pid);

        if (isTouchingInDrawingRegion(event) || !isOpenToolbar) {
          CoreLib.releaseEvent(pid, mEventPt.x, mEventPt.y);
        }
        break;
      }

      case MotionEvent.ACTION_UP: {
        if(VideoManager.isFullScreen()){
          break;
        }

        System.out.println("ACTION_UP");

        int pid = event.getPointerId(0);
        mEventPt.set(event.getX(0), event.getY(0));
        mEventPrevCoords.remove(pid);

        // Release follows the same forwarding rule as press.
        if (isTouchingInDrawingRegion(event) || !isOpenToolbar) {
          CoreLib.releaseEvent(pid, mEventPt.x, mEventPt.y);
        }

        // Ending a toolbar gesture reposts the menu bar's side runnable after removing any pending
        // copy; a plain tap with the dim visible counts as an empty-space click.
        if (isOpenToolbar) {
          getMenuBarView().getMenuView().removeCallbacks(getMenuBarView().getRunnableToolbarSide());
          getMenuBarView().postToolbarSide(getMenuBarView().getRunnableToolbarSide());
          isOpenToolbar = false;
        } else {
          if (getMenuBarView().getDim().getVisibility() == View.VISIBLE) {
            getMenuBarView().ClickEmptySpace();
          }
        }

        break;
      }
         
      // Full-screen video again blocks the whole move handling.
      case MotionEvent.ACTION_MOVE: {
        if(VideoManager.isFullScreen()){
          break;
        }

        Rect toolbar_rect = new Rect(getMenuBarView().getToolbarDX(), 0, getMenuBarView().getToolbarDX() + (getMenuBarView().getToolbarWidth() * 2), (int) getDisplayHeight());

        // in magazine documents a two finger drag slides the toolbar instead of moving the content
        boolean moveToolbar = false;
        if (CoreLib.getDocumentTempletType().equals("MagazineDocumentTemplate") && !isMultiMove
            && (event.getPointerCount() == 2 || isOpenToolbar)) {
          isOpenToolbar = true;
          moveToolbar = true;
          // In a toolbar drag the first pointer's horizontal travel, scaled from layout to GL
          // pixels, moves the toolbar offset.
          int pid0 = event.getPointerId(0);
          Point2D prevPt0 = mEventPrevCoords.get(pid0);
          // A negative stored x is made positive before the difference is taken.
          if (prevPt0.x < 0) {
            prevPt0.x *= -1;
          }
          // E.g. a difference of 100 with GL width 1440 and display width 1920 gives dXMove 75,
          // subtracted from the current offset.
          int dXMove = (int) ((prevPt0.x - event.getX(0)) * (mGlView.mWidth / getDisplayWidth()));
          int dX = getMenuBarView().getToolbarDX() - dXMove;
          if (!getMenuBarView().getToolbarOpen()) {
            getMenuBarView().setToolbarOpen(false);
          }
          // The offset is clamped to the range 0 to the side width.
          if (dX > getMenuBarView().getToolbarSideWidth()) {
            dX = getMenuBarView().getToolbarSideWidth();
          } else if (dX < 0) {
            dX = 0;
          }
          getMenuBarView().setToolbarDX(dX);
        }

        // Each pointer whose GL-relative position changed is updated in the map; the core sees the
        // move unless the toolbar is being dragged or the first pointer is outside the GL view.
        for (int i = 0; i < event.getPointerCount(); i++) {
          int pid = event.getPointerId(i);

          // current point
          mEventPt.set(event.getX(i), event.getY(i));
          Point2D prevPt = mEventPrevCoords.get(pid);
          if (prevPt != null && !prevPt.equals(mEventPt)) {
            if (isTouchingInDrawingRegion(event) && !moveToolbar) {
              CoreLib.moveEvent(pid,
                mEventPt.x, mEventPt.y);
            }
            prevPt.set(mEventPt);
          }
        }

        break;
      }
    }

    return true;
  }
   
  /**
   * Tests the first pointer against the GL view's layout params; the edges are exclusive, so a
   * touch exactly on the border counts as outside.
   */
  private boolean isTouchingInDrawingRegion(MotionEvent event) {
    float touch_x = event.getX();
    float touch_y = event.getY();
    LayoutParams layoutParam = (LayoutParams)mGlView.getLayoutParams();
    if (touch_x > layoutParam.x &&
        touch_x < layoutParam.x + layoutParam.width &&
        touch_y > layoutParam.y &&
        touch_y < layoutParam.y + layoutParam.height) {
      return true;
    }
    else {
      return false;
    }
  }
   
  /**
   * Returns the captured bitmap, or null when there is no GL view or the capture throws (code
   * 2041).
   */
  private Bitmap screenCaptureBitmap(boolean fullscreen){
    if (mGlView != null) {
      try {
        Log.i("DBPlayer", (int)mSupportInfo.photoSaveX+" / "+(mGlView.mHeight - (int)mSupportInfo.photoSaveY - (int)mSupportInfo.photoSaveHeight)+" / "+
            (int)mSupportInfo.photoSaveWidth+" / "+(int)mSupportInfo.photoSaveHeight);

        Log.i("DBPlayer", mGlView.mWidth+" / "+mGlView.mHeight);

        // The region's y is measured from the bottom: e.g. mHeight 1080, photoSaveY 100 and height
        // 200 give 780.
        return fullscreen?mGlView.screenCaptureBitmap():mGlView.screenCaptureBitmap(
            (int)mSupportInfo.photoSaveX,
            mGlView.mHeight - (int)mSupportInfo.photoSaveY - (int)mSupportInfo.photoSaveHeight,
            (int)mSupportInfo.photoSaveWidth,
            (int)mSupportInfo.photoSaveHeight);
      }
      catch(IOException e) {
                  if (mOnErrorListener != null) {
                    mOnErrorListener.onError(2041);
                  }
        e.printStackTrace();
      }
    }
        return null;
  }

  /**
   * Same capture as screenCaptureBitmap but returns the saved file path, or null on failure.
   */
  private String screenCapture(boolean fullscreen){
    if (mGlView != null) {
      try {
        Log.i("DBPlayer", (int)mSupportInfo.photoSaveX+" / "+(mGlView.mHeight - (int)mSupportInfo.photoSaveY - (int)mSupportInfo.photoSaveHeight)+" / "+
            (int)mSupportInfo.photoSaveWidth+" / "+(int)mSupportInfo.photoSaveHeight);

        Log.i("DBPlayer", mGlView.mWidth+" / "+mGlView.mHeight);

        return fullscreen?mGlView.screenCapture():mGlView.screenCapture(
            (int)mSupportInfo.photoSaveX,
            mGlView.mHeight - (int)mSupportInfo.photoSaveY - (int)mSupportInfo.photoSaveHeight,
            (int)mSupportInfo.photoSaveWidth,
            (int)mSupportInfo.photoSaveHeight);
      }
      catch(IOException e) {
                  if (mOnErrorListener != null) {
                    mOnErrorListener.onError(2041);
                  }
        e.printStackTrace();
      }
    }

    return null;
  }
   
  /**
   * Opens the camera preview at layout position (x, y) with its size clamped to the GL view; does
   * nothing when a camera is already open.
   */
  private void activeCamera (float x, float y, float width, float height) {

    if (checkCameraHardware(mActivity)) {
      // Portrait content on API 7 or lower reports 2614 and shows a toast instead of opening the
      // camera.
      if (getContentInfo().getOrientation()==1 &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
        //portrait camera is not supported on these versions.
        if (mOnErrorListener != null) {
          mOnErrorListener.onError(2614);
        }
        Toast.makeText(mActivity, "Camera Can't active, You need that update to GingerBread(SDK 2.3)", Toast.LENGTH_LONG).show();
      } else {
        if (mCamera == null) {
          mPreview = new CameraPreview(mActivity, mActivity, defaultCameraId, this);
          // The preview stays invisible until the camera is attached and positioned.
          addView(mPreview, 2); // insert above the GL view
          mPreview.setVisibility(INVISIBLE);

          // the preview can't be bigger than the GL view
          if (width > mGlView.mWidth) width = mGlView.mWidth;
          if (height > mGlView.mHeight) height = mGlView.mHeight;

          int cameraId = defaultCameraId; //default camera

          try {
            // An open failure reports 2613, requests garbage collection and removes the half-made
            // preview through disableCamera.
            mCamera = Camera.open();
          }
          catch (Exception e){
          e.printStackTrace();
                      if (mOnErrorListener != null) {
                        mOnErrorListener.onError(2613);
                      }
          System.gc();
          disableCamera();
          return;
                        }
          cameraCurrentlyLocked = cameraId;


          mPreview.setCamera(mCamera, (int)width, (int)height);

          positionView(mPreview, (int)x, (int)y, (int)width, (int)height);
          mPreview.setVisibility(View.VISIBLE);
          Log.i("DBPlayer","cameraParameter in active : "+(int)x+" / "+(int)y+" / "+(int)width+" / "+(int)height);
          Log.i("DBPlayer","camera active");
          CoreLib.setCoreCameraState(true);
        }
      }
    }

    // Logs every child so the view order after adding the preview can be checked.
    for(int i = 0 ; i < getChildCount() ; i++)
    {
      Log.i("DBPlayer",getChildAt(i).toString());
    }
  }
   
  /**
   * Cycles to the next camera id modulo the camera count; e.g. with 2 cameras and id 1 in use, id
   * 0 is opened. With no camera open it reports 2614 and tells the core the camera is off.
   */
  private void switchCameraFrontBehind(){
    Log.i("DBPlayer","switchCameraFrontBehind in MTopLayout");
    if (mCamera != null){
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        //we don't support switch camera in froyo.
        if (mOnErrorListener != null) {
          mOnErrorListener.onError(2614);
        }
      } else {
        // With a single camera a dialog says so, and the same camera id is then reopened.
        if(numberOfCameras == 1){

          AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
          builder.setMessage("Sorry, Can't using other Camera").setNeutralButton("Close", null);
          AlertDialog alert = builder.create();
          alert.show();
        }
        if (mCamera != null) {
          mCamera.stopPreview();
          mPreview.setCamera(null);
          mCamera.release();
          mCamera = null;
        }
        // The old camera is released first, since the next one is opened right after.
        mCamera = Camera.open((cameraCurrentlyLocked + 1) % numberOfCameras);
        cameraCurrentlyLocked = (cameraCurrentlyLocked + 1) % numberOfCameras;
        mPreview.switchCamera(mCamera, mPreview.getWidth(), mPreview.getHeight());
      }
    } else {
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2614);
      }
      CoreLib.setCoreCameraState(false);
    }
  }
   
  /**
   * Camera id 0 autofocuses and takes the picture only when focus succeeds; other ids take it at
   * once.
   */
  private void takePictureCamera(){
    if (mCamera != null){
      // camera 0 focuses before taking the picture
      if (cameraCurrentlyLocked == 0) {
        // An autofocus failure reports 2612.
        try {
          mCamera.autoFocus(new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
              if(success) {
                mPreview.takePictureCamera(cameraCurrentlyLocked);
              }
            }
          });
        }
        catch(Exception e){
                      if (mOnErrorListener != null) {
                        mOnErrorListener.onError(2612);
                      }
          e.printStackTrace();
        }
      } else {
        mPreview.takePictureCamera(cameraCurrentlyLocked);
      }
    } else {
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2614);
      }
      CoreLib.setCoreCameraState(false);
    }
  }
   
  /**
   * Reports code 2611 through the error listener when the device lacks a camera.
   */
  private boolean checkCameraHardware(Context context) {
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
      // this device has a camera
      Log.i("DBPlayer","Number of available camera");
      return true;
    } else {
      // no camera on this device
      if (mOnErrorListener != null) {
        mOnErrorListener.onError(2611);
      }
      return false;
    }
  }

  /**
   * Each step checks for null, so it can run with nothing open; the core is told the camera is off
   * in every case.
   */
  public void disableCamera (){
    Log.i("DBPlayer","camera disabled");
    if(mPreview != null) {
      mPreview.setVisibility(View.INVISIBLE);
      removeView(mPreview);
    }
    if (mCamera != null) {
      mPreview.setCamera(null);
      mCamera.release();
      mCamera = null;
      Log.i("DBPlayer","camera released");
    }
    CoreLib.setCoreCameraState(false);
  }

  public SupportInfo getSupportInfo() {
    return mSupportInfo;
  }

  /**
   * Replaces the object that prepareFrame fills each frame and that onTouchEvent passes to the
   * memo check.
   */
  public void setSupportInfo(SupportInfo mSupportInfo) {
    this.mSupportInfo = mSupportInfo;
  }

  public MGLSurfaceView getGlView() {
    return mGlView;
  }

  public void setGlView(MGLSurfaceView mGlView) {
    this.mGlView = mGlView;
  }

  public TextSelectHandlerBarView getTextSelectHandlerBarView() {
	    return mTextSelectHandlerBarView;
	}

  public static ThumbnailModeView getThumbnailModeView() {
    return mThumbnailModeView;
  }

  /**
   * Saves a full-screen capture to a file, then streams that file into WallpaperManager; stream
   * errors report 2042.
   */
  private void setWallpaper(){
    String captureImagePath = screenCapture(true);

    Log.i("DBPlayer","path = "+captureImagePath);
    if (captureImagePath == null) {
      return;
    }
    WallpaperManager wallpaperManager = WallpaperManager.getInstance(mActivity);
    try (FileInputStream in = new FileInputStream(captureImagePath)) {
      wallpaperManager.setStream(in);
    } catch (IOException e) {
            if (mOnErrorListener != null) {
              mOnErrorListener.onError(2042);
            }
      e.printStackTrace();
    }
  }

  /**
   * Read by showGLContent when it creates the resource updater.
   */
  public static void setResDownloadURL(String resDownloadURL) {
    mResDownloadURL = resDownloadURL;
  }

  public static String getResDownloadURL() {
    return mResDownloadURL;
  }

   
  public static double getContentWidth() {
    return mContentWidth;
  }

  public static void setContentWidth(double contentWidth) {
    mContentWidth = contentWidth;
  }

  public static double getContentHeight() {
    return mContentHeight;
  }
   
  public static void setContentHeight(double contentHeight) {
    mContentHeight = contentHeight;
  }

  public static double getDisplayWidth() {
    return mDisplayWidth;
  }

  public static void setDisplayWidth(double displayWidth) {
    mDisplayWidth = displayWidth;
  }

  public static double getDisplayHeight() {
    return mDisplayHeight;
  }

  public static void setDisplayHeight(double displayHeight) {
    mDisplayHeight = displayHeight;
  }
   
  public static boolean getShowAppLayer(){
    return mShowAppLayer;
  }
   
  /**
   * Iterates over a copy of the map values, so changes to the map during the loop do not affect
   * it.
   */
  public static void bringAppObjectsToFront(){
    ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
    for(AppObjectData appObject : appObjects){
      appObject.view.bringToFront();
    }

  }

   
  /**
   * Hiding uses GONE, so hidden objects take no space in layout.
   */
  public void setAppObjectsVisible(boolean visible){
    if(visible) {

      ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
      for(AppObjectData appObject : appObjects){
        appObject.view.setVisibility(VISIBLE);
      }

    }
    else{
      ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
      for(AppObjectData appObject : appObjects){
        appObject.view.setVisibility(GONE);
      }
    }
  }

  public static float getDpiScale() {
    return mDpiScale;
  }

  public static String getModelName() {
    return android.os.Build.MODEL;
  }

  public static String getOsVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  /**
   * Mutable float point for pointer tracking; equals(Point2D) is an overload of Object.equals and
   * compares exact x and y.
   */
  private class Point2D {
    public float x;
    public float y;

    public Point2D() {
      x = 0;
      y = 0;
    }

    public Point2D(Point2D rhs) {
      this.x = rhs.x;
      this.y = rhs.y;
    }

    boolean equals(Point2D rhs) {
      return this.x == rhs.x && this.y == rhs.y;
    }

    void set(Point2D rhs) {
      this.x = rhs.x;
      this.y = rhs.y;
    }

    // stores the point relative to the GL view origin
    void set(float x, float y) {
      LayoutParams layoutParam = (LayoutParams)getGlView().getLayoutParams();
      this.x = x - layoutParam.x;
      this.y = y - layoutParam.y;
    }
  }

  /**
   * Per-object state: the view, the last reported info for change detection, and the first
   * position seen, recorded while isInit is false.
   */
  private class AppObjectData {
    private View view;
    private AppObjectInfo info;
    public AppObjectData(View view){
      this.view = view;
      this.info = new AppObjectInfo();
      this.isInit = false;
      origin_x = 0;
      origin_y = 0;
    }
    private boolean isInit;
    private int origin_x;
    private int origin_y;
  }

  /**
   * One main loop pass: reposts itself first while the loop runs, then either invalidates so the
   * frame runs in dispatchDraw or updates directly, and closes an open toolbar during full-screen
   * video.
   */
  private class HandlerCallback implements Runnable {
    public void run() {
      if (mRunMainLoop) {
        mMainLoopHandler.post(this);
      }

      if (appObjectsChanged()) {
        invalidate();
      } 
      else {
        update();
      }

      if(VideoManager.isFullScreen() && getMenuBarView().getToolbarOpen()){
        getMenuBarView().setToolbarClose(true);
      }


    }
  }

  /**
   * Opens the search side menu seeded with the currently selected text and runs the search at
   * once.
   */
  public void searchSideMenuOpen(){
    isRunEmptySpace = true;
    mTextSelectHandlerBarView.closeSelectBar();
    mTextSelectHandlerBarView.closeMemoDialog();

    getMenuBarView().setCurentSideMenu(MenuBarView.SELECT_SIDE_MENU.SEARCH);
    getMenuBarView().setToolbarOpen(false);
    getMenuBarView().setToolbarSideOpen();
    getMenuBarView().getSearchEditText().setText(getSupportInfo().strSelectedTextPart);
    getMenuBarView().menubarTextSearch();
  }
  
  /**
   * Square content counts as not landscape.
   */
  public boolean isLandscapeContents() {
    return mContentInfo.getWidth() > mContentInfo.getHeight();
  }

  @Override
  public int getTotalNumberOfPages() {
    return CoreLib.getMagazineDocumentTemplateTotalArticles();
  }

  @Override
  public int getCurrentPageIndex() {
    return CoreLib.getMagazineDocumentTemplateCurArticle();

  }

  @Override
  public int getTotalNumberOfScene() {
    return CoreLib.getMagazineDocumentTemplateTotalScenes();
  }

  @Override
  public int getCurrentSceneIndex() {
    return CoreLib.getMagazineDocumentTemplateCurScene();
  }

  /**
   * An article index past the end is clamped to the last article with page 0: e.g. with 10
   * articles, skipTo(12, 3) goes to article 9, page 0. Other values pass to the core unchanged.
   */
  @Override
  public void skipTo(int ArticleIndex, int pageIndex) {
    int ArticleIndex_ = ArticleIndex;
    int pageIndex_ = pageIndex;

    if(ArticleIndex_ > CoreLib.getMagazineDocumentTemplateTotalArticles()-1){
      ArticleIndex_ = CoreLib.getMagazineDocumentTemplateTotalArticles()-1;
      pageIndex_ = 0;
    }

    CoreLib.magazineDocumentTemplateSceneChangeTo(ArticleIndex_, pageIndex_);
  }

  /**
   * True on the last article's last scene, using the current article's page count.
   */
  @Override
  public boolean isLastSence(){
    return CoreLib.getMagazineDocumentTemplateTotalArticles() - 1 == CoreLib.getMagazineDocumentTemplateCurArticle() && CoreLib.getMagazineDocumentTemplateCurArticlePageCount()-1 == CoreLib.getMagazineDocumentTemplateCurScene();
  }

  /**
   * Full-screen capture returned as a bitmap; the toast appears only when the capture succeeded.
   */
  @Override
  public Bitmap getScreenCaptrue(){
    Bitmap capture = screenCaptureBitmap(true);
    if(capture != null){
      Toast.makeText(mActivity, getResources().getIdentifier("screen_capture_msg", "string", mActivity.getPackageName()), Toast.LENGTH_SHORT).show();
    }

    return capture;

  }

  @Override
  public void setOnErrorListener(OnErrorListener listener) {
    mOnErrorListener = listener;
  }

  @Override
  public void setOnPageChangeListener(OnPageChangeListener listener) {
    mOnPageChangeListener = listener;
  }

  /**
   * Stores the bookmark state that prepareFrame shows on the menu bar icon.
   */
  public static void callbackHasBookmark(boolean bookmark){
    hasBookmark = bookmark;
  }

  @Override
  public void setOnBookmarkChangeListener(OnBookmarkChangeListener listener) {
    mOnBookmarkChangeListener = listener;
  }

  @Override
  public void setOnShareListener(OnShareListener listener) {
    mOnShareListener = listener;
  }

  @Override
  public void setOnQuestionJsonListener(OnQuestionJsonListener listener) {
    mOnQuestionJsonListener = listener;
  }

  /**
   * Shows the text in a long toast and finishes the host activity.
   */
  private void errorMessage(String errorMessage) {
    Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
    mActivity.finish();
  }

  public static MenuBarView getMenuBarView() {
    return mMenuBarView;
  }

  public static void setMenuBarView(MenuBarView mMenuBarView) {
    MTopLayout.mMenuBarView = mMenuBarView;
  }

  /*
 *  pause checker
 */
  public boolean getMTopLayoutPause(){
    return this.mIsMTopLayoutPause;
  }

  @Override
  public void setOnCloseListener(OnCloseListener listener) {
    mOnCloseListener = listener;
  }

  /**
   * Starts the system capture activity writing to DBQuestion/dbQuestion_<millis>.jpg under the
   * content directory, creating that folder when missing.
   */
  public void openQuestionCamera() {
    Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    String fileName ="dbQuestion_"+String.valueOf(System.currentTimeMillis())+".jpg";

    File question_File_dir = new File(getContentDir()+"/DBQuestion");
    File question_File = new File(question_File_dir.getPath(), fileName);

    if(!question_File_dir.exists()){
      question_File_dir.mkdirs();
    }

    Uri mImageCaptureUri = Uri.fromFile(question_File);

    intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

    // The path is stored before the activity starts, so the result handler can find the file by
    // QUESTION_CAMERA.
    setQuestionCameraPath(question_File.getPath());
    mActivity.startActivityForResult(intentCapture, QUESTION_CAMERA);
  }

  public void setQuestionCameraPath(String path){
    this.pathQuestionCamera = path;
  }

  public String getQuestionCameraPath(){
    return pathQuestionCamera;
  }

}
