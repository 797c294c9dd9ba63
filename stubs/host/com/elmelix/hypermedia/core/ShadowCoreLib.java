/*
 * Replaces each native CoreLib method under Robolectric with Java code that keeps the book's state
 * in static fields and answers from those fields and from the queues a test fills. The reset
 * method, which Robolectric runs between tests, clears the queues, the call log and the document,
 * while init and uninit clear only the document state. Most changes set a dirty flag, and update
 * reports that flag once and then clears it, but only while a document is loaded and not paused.
 * Pages are counted flat across articles: with pages "3,2", page 4 is article 1, scene 1. Swipes
 * and memo jumps both use this mapping, and goTo clamps the article and scene so they stay inside
 * the book.
 */
package com.elmelix.hypermedia.core;

import com.elmelix.hypermedia.data.SceneCorrectMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * STAND-IN for the native core behind CoreLib (the libraries _curl _json _core_external _core
 * _main, a renderer that cannot be had here). A Robolectric shadow registered in
 * src/test/resources/robolectric.properties, so tests and stubs/start both run through it.
 *
 * No library is loaded. A document is any readable, non-empty file; it may hold plain
 * "key=value" lines that describe the book: width, height, orientation (0 landscape, 1 portrait,
 * 2 follow the content; default 1024, 768, 2), pages (scenes per article, e.g. "3,2"; default 1),
 * template (default MagazineDocumentTemplate), userType (free: the advert is shown first),
 * version (above the core's 47: refused), background, title.(article) and text.(article).(scene)
 * (what search finds). Anything else about the book lives in memory: current article/scene,
 * bookmarks per page, memos and highlights, the last search, the text selection.
 *
 * The core's own reactions are kept: a tap (press and release at one place) calls
 * MTopLayout.callbackClickEmptySpace(), a horizontal swipe turns the page, a bookmark toggle
 * broadcasts __bookmarkon/__bookmarkoff, a page change is reported through the support info
 * (ispageName) and MTopLayout.callbackHasBookmark, saveMemoryPreviousPage writes
 * __documentOptions.xml.
 *
 * What the real core decides from the book's scripts comes from queues a test or the start fills
 * with {@link #core(String)}; the queued entries are handed out at the next frame
 * (checkSupportInfo). Every call the player makes into the core is written to {@link #calls()}
 * and printed as "[core] ...".
 */
@Implements(CoreLib.class)
public class ShadowCoreLib {
  public static final int CORE_VERSION = 47;
  private static final int TAP_SLOP = 10;
  private static final int SWIPE_DISTANCE = 100;

  // ---- queues filled by core(...) ----
  private static final ArrayDeque<Map<String, String>> supportQueue = new ArrayDeque<>();
  private static final ArrayDeque<String> messageQueue = new ArrayDeque<>();
  private static final ArrayDeque<String[]> managerCalls = new ArrayDeque<>();
  private static final List<AppObjectOperation> appObjectOps = new ArrayList<>();
  private static final List<TextEditObjectOperation> textEditOps = new ArrayList<>();
  private static final List<int[]> sceneResults = new ArrayList<>();

  // ---- what the player told the core ----
  private static final List<String> calls = new ArrayList<>();

  // ---- document state ----
  private static Properties doc = new Properties();
  private static String contentDir = "";
  private static boolean loaded;
  private static boolean paused;
  private static boolean dirty;
  private static boolean pageChanged;
  private static int[] articlePages = {1};
  private static int curArticle;
  private static int curScene;
  private static final TreeSet<Integer> bookmarks = new TreeSet<>();
  private static final List<Memo> memos = new ArrayList<>();
  private static final List<SearchListData> searchResults = new ArrayList<>();
  private static String lastSearch = "";
  private static String selectedText = "";
  private static final int[] selection = new int[4]; // x, y, width, height
  private static final Map<Long, AppObjectInfo> appObjects = new HashMap<>();
  private static final Map<Long, TextEditObjectInfo> textEdits = new HashMap<>();
  private static long currentTextEdit;
  private static int textMaxLength;
  private static final Map<Integer, float[]> pointers = new HashMap<>(); // id -> press x, y
  private static boolean multiTouch;
  private static boolean preserveAspect = true;
  private static final int[] accelerometer = new int[3];

  private static class Memo {
    int page;
    String text;
    String memo;
  }

  @Resetter
  public static void reset() {
    supportQueue.clear();
    messageQueue.clear();
    managerCalls.clear();
    appObjectOps.clear();
    textEditOps.clear();
    sceneResults.clear();
    calls.clear();
    resetDocument();
  }

  private static void resetDocument() {
    doc = new Properties();
    contentDir = "";
    loaded = false;
    paused = false;
    dirty = false;
    pageChanged = false;
    articlePages = new int[] {1};
    curArticle = 0;
    curScene = 0;
    bookmarks.clear();
    memos.clear();
    searchResults.clear();
    lastSearch = "";
    selectedText = "";
    Arrays.fill(selection, 0);
    appObjects.clear();
    textEdits.clear();
    currentTextEdit = 0;
    textMaxLength = 0;
    pointers.clear();
    preserveAspect = true;
  }

  /** The calls the player made into the core, oldest first ("name:args"). */
  public static List<String> calls() {
    return calls;
  }

  private static void call(String what) {
    calls.add(what);
    System.out.println("[core] " + what);
  }

  // =========================================================================================
  // queues: core("<kind>:<entry>")
  //   support:<field>[=<value>];...   one support-info request (a bare flag means true; a list
  //                                    value such as resourceList is split at '|')
  //   message:<text>                   a broadcast message (__close, __capture, __bookmarkon ...)
  //   select:text=..;x=..;y=..;width=..;height=..   the user selected text on the page
  //   appobject:type=1;id=..;appObjectType=0;stringData=..;x=..;y=..;width=..;height=..;mode=..
  //   appinfo:id=..;x=..;y=..;width=..;height=..;visible=..   moves or hides an app object
  //   textedit:type=0;id=..;pointSize=..;bold;italic;textEditString=..;maxLength=..
  //   scene:scenePage=..;correctAnswerCnt=..;totalQuestionCnt=..   one scene's question result
  //   audio:<AudioManager method>(<args>)   e.g. audio:playAudio(1,music/a.mp3,false,0,false,null)
  //   video:<VideoManager method>(<args>)   e.g. video:activateRegion(2,v.mp4,0,0,320,240,false,true,0)
  // =========================================================================================
  public static void core(String what) {
    int colon = what.indexOf(':');
    if (colon < 0)
      throw new IllegalArgumentException("core:<kind>:<entry> expected, got " + what);
    String kind = what.substring(0, colon);
    String entry = what.substring(colon + 1);
    switch (kind) {
      case "support":
        supportQueue.add(fields(entry));
        break;
      case "message":
        messageQueue.add(entry);
        break;
      case "select": {
        Map<String, String> f = fields(entry);
        selectedText = f.getOrDefault("text", "");
        selection[0] = Integer.parseInt(f.getOrDefault("x", "0"));
        selection[1] = Integer.parseInt(f.getOrDefault("y", "0"));
        selection[2] = Integer.parseInt(f.getOrDefault("width", "0"));
        selection[3] = Integer.parseInt(f.getOrDefault("height", "0"));
        Map<String, String> request = new HashMap<>();
        request.put("showSelectedTextPart", "true");
        request.put("strSelectedTextPart", selectedText);
        supportQueue.add(request);
        break;
      }
      case "appobject": {
        AppObjectOperation op = new AppObjectOperation();
        fill(op, fields(entry));
        appObjectOps.add(op);
        break;
      }
      case "appinfo": {
        Map<String, String> f = fields(entry);
        AppObjectInfo info = appObjects.get(Long.parseLong(f.remove("id")));
        if (info != null) {
          fill(info, f);
          dirty = true;
        }
        break;
      }
      case "textedit": {
        Map<String, String> f = fields(entry);
        TextEditObjectOperation op = new TextEditObjectOperation();
        op.type = Integer.parseInt(f.remove("type"));
        op.id = Long.parseLong(f.remove("id"));
        if (f.containsKey("maxLength"))
          textMaxLength = Integer.parseInt(f.remove("maxLength"));
        TextEditObjectInfo info = textEdits.computeIfAbsent(op.id, k -> new TextEditObjectInfo());
        fill(info, f);
        textEditOps.add(op);
        break;
      }
      case "scene": {
        Map<String, String> f = fields(entry);
        sceneResults.add(new int[] {Integer.parseInt(f.get("scenePage")),
            Integer.parseInt(f.get("correctAnswerCnt")), Integer.parseInt(f.get("totalQuestionCnt"))});
        Map<String, String> request = new HashMap<>();
        request.put("checkSceneCorrectMessage", "true");
        supportQueue.add(request);
        break;
      }
      case "audio":
      case "video": {
        int open = entry.indexOf('(');
        if (open < 0 || !entry.endsWith(")"))
          throw new IllegalArgumentException("method(args) expected, got " + entry);
        String args = entry.substring(open + 1, entry.length() - 1);
        List<String> call = new ArrayList<>();
        call.add(kind);
        call.add(entry.substring(0, open));
        if (!args.isEmpty())
          call.addAll(Arrays.asList(args.split(",", -1)));
        managerCalls.add(call.toArray(new String[0]));
        break;
      }
      default:
        throw new IllegalArgumentException("unknown core queue: " + kind);
    }
  }

  private static Map<String, String> fields(String entry) {
    Map<String, String> f = new HashMap<>();
    for (String part : entry.split(";")) {
      if (part.isEmpty())
        continue;
      int eq = part.indexOf('=');
      if (eq < 0)
        f.put(part.trim(), "true");
      else
        f.put(part.substring(0, eq).trim(), part.substring(eq + 1));
    }
    return f;
  }

  /** Sets the named fields of a core-filled object, as the native side does through JNI. */
  private static void fill(Object target, Map<String, String> values) {
    for (Map.Entry<String, String> e : values.entrySet()) {
      try {
        Field field = target.getClass().getDeclaredField(e.getKey());
        field.setAccessible(true);
        field.set(target, convert(field.getType(), e.getValue()));
      } catch (NoSuchFieldException ex) {
        throw new IllegalArgumentException(target.getClass().getSimpleName() + " has no field " + e.getKey());
      } catch (IllegalAccessException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  private static void set(Object target, String name, Object value) {
    try {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static Object convert(Class<?> type, String value) {
    if (type == boolean.class || type == Boolean.class)
      return Boolean.parseBoolean(value);
    if (type == int.class || type == Integer.class)
      return Integer.parseInt(value);
    if (type == long.class || type == Long.class)
      return Long.parseLong(value);
    if (type == float.class || type == Float.class)
      return Float.parseFloat(value);
    if (type == String[].class)
      return value.isEmpty() ? new String[0] : value.split("\\|");
    return value;
  }

  private static void callManager(String[] call) {
    Class<?> manager = call[0].equals("audio") ? AudioManager.class : VideoManager.class;
    String[] args = Arrays.copyOfRange(call, 2, call.length);
    for (Method m : manager.getDeclaredMethods()) {
      if (m.getName().equals(call[1]) && m.getParameterCount() == args.length
          && Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
          values[i] = convert(m.getParameterTypes()[i], args[i]);
        try {
          m.invoke(null, values);
        } catch (ReflectiveOperationException ex) {
          throw new IllegalStateException(ex);
        }
        return;
      }
    }
    throw new IllegalArgumentException(manager.getSimpleName() + " has no " + call[1] + " with " + args.length + " arguments");
  }

  // =========================================================================================
  // life cycle and document
  // =========================================================================================
  @Implementation
  protected static void __staticInitializer__() {
  }

  @Implementation
  protected static void init() {
    resetDocument();
  }

  @Implementation
  protected static void uninit() {
    resetDocument();
  }

  @Implementation
  protected static void pause() {
    paused = true;
  }

  @Implementation
  protected static void resume() {
    paused = false;
    dirty = true;
  }

  @Implementation
  protected static String loadContent(String docPath, int width, int height, String additional) {
    File file = new File(docPath);
    if (!file.isFile() || !file.canRead())
      return "Could not open file: " + docPath + " is not a readable file";
    if (file.length() == 0)
      return "Could not open file: " + docPath + " is empty";
    Properties p = new Properties();
    try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      p.load(in);
    } catch (IllegalArgumentException e) {
      p.clear(); // not a text document: nothing to read from it, defaults apply
    } catch (Exception e) {
      return "Could not open file: " + e.getMessage();
    }
    if (intOf(p, "version", CORE_VERSION) > CORE_VERSION)
      return "Could not open file: The content produced in the later version.";
    doc = p;
    contentDir = file.getParent();
    String[] pages = p.getProperty("pages", "1").split(",");
    articlePages = new int[pages.length];
    for (int i = 0; i < pages.length; i++)
      articlePages[i] = Math.max(1, Integer.parseInt(pages[i].trim()));
    curArticle = 0;
    curScene = 0;
    loaded = true;
    dirty = true;
    pageChanged = true;
    return "NO_ERROR";
  }

  private static int intOf(Properties p, String key, int def) {
    try {
      return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  @Implementation
  protected static void getContentInfo(ContentInfo contentInfo) {
    set(contentInfo, "width", intOf(doc, "width", 1024));
    set(contentInfo, "height", intOf(doc, "height", 768));
    set(contentInfo, "orientation", intOf(doc, "orientation", 2));
  }

  @Implementation
  protected static void refreshContent(int width, int height, float scale) {
    dirty = true;
  }

  @Implementation
  protected static boolean checkUserType() {
    return "free".equals(doc.getProperty("userType"));
  }

  @Implementation
  protected static String getDocumentTempletType() {
    return doc.getProperty("template", "MagazineDocumentTemplate");
  }

  @Implementation
  protected static String getBKGround() {
    return doc.getProperty("background", "");
  }

  @Implementation
  protected static void startDocument() {
    dirty = true;
  }

  @Implementation
  protected static void initDocument() {
    curArticle = 0;
    curScene = 0;
    pageChanged = true;
    dirty = true;
  }

  @Implementation
  protected static void uninitDocument() {
    loaded = false;
  }

  @Implementation
  protected static void setIsTegra(boolean isTegra) {
    call("setIsTegra:" + isTegra);
  }

  /** Reports whether anything changed since the last frame (a redraw is due). */
  @Implementation
  protected static boolean update() {
    boolean redraw = loaded && !paused && dirty;
    if (redraw)
      dirty = false;
    return redraw;
  }

  @Implementation
  protected static void draw() {
    // nothing to render: the stand-in has no renderer, the GL view stays blank
  }

  // =========================================================================================
  // touches
  // =========================================================================================
  @Implementation
  protected static void pressEvent(int pointerId, float x, float y, boolean isUpDown) {
    if (!isUpDown)
      return;
    pointers.remove(pointerId); // a new press of a pointer never released (MTopLayout skips some releases) starts afresh
    multiTouch = !pointers.isEmpty();
    pointers.put(pointerId, new float[] {x, y});
  }

  @Implementation
  protected static void moveEvent(int pointerId, float x, float y) {
    if (pointers.containsKey(pointerId))
      dirty = true;
  }

  @Implementation
  protected static void releaseEvent(int pointerId, float x, float y) {
    float[] start = pointers.remove(pointerId);
    if (start == null)
      return;
    boolean wasMulti = multiTouch;
    if (pointers.isEmpty())
      multiTouch = false;
    if (wasMulti)
      return;
    float dx = x - start[0];
    float dy = y - start[1];
    if (Math.abs(dx) <= TAP_SLOP && Math.abs(dy) <= TAP_SLOP) {
      MTopLayout.callbackClickEmptySpace();
    } else if (Math.abs(dx) >= SWIPE_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
      int page = pageIndexOf(curArticle, curScene) + (dx < 0 ? 1 : -1);
      if (page >= 0 && page < totalPages())
        goToPage(page);
    }
  }

  @Implementation
  protected static void setAccelerometer(int nType, int x, int y) {
    accelerometer[0] = nType;
    accelerometer[1] = x;
    accelerometer[2] = y;
    dirty = true;
  }

  // =========================================================================================
  // pages
  // =========================================================================================
  private static int totalPages() {
    int total = 0;
    for (int n : articlePages)
      total += n;
    return total;
  }

  private static int pageIndexOf(int article, int scene) {
    int page = 0;
    for (int i = 0; i < article; i++)
      page += articlePages[i];
    return page + scene;
  }

  /** The article and scene of a page counted from the book's start. */
  private static int[] articleSceneOf(int page) {
    int article = 0;
    while (article < articlePages.length - 1 && page >= articlePages[article]) {
      page -= articlePages[article];
      article++;
    }
    return new int[] {article, page};
  }

  private static void goToPage(int page) {
    int[] at = articleSceneOf(page);
    goTo(at[0], at[1]);
  }

  private static void goTo(int article, int scene) {
    article = Math.max(0, Math.min(article, articlePages.length - 1));
    scene = Math.max(0, Math.min(scene, articlePages[article] - 1));
    if (article != curArticle || scene != curScene) {
      curArticle = article;
      curScene = scene;
      pageChanged = true;
      dirty = true;
    }
  }

  @Implementation
  protected static int pageIndex() {
    return pageIndexOf(curArticle, curScene);
  }

  @Implementation
  protected static int pageTotal() {
    return totalPages();
  }

  @Implementation
  protected static int getMagazineDocumentTemplateTotalArticles() {
    return articlePages.length;
  }

  @Implementation
  protected static int getMagazineDocumentTemplateCurArticle() {
    return curArticle;
  }

  @Implementation
  protected static int getMagazineDocumentTemplateCurScene() {
    return curScene;
  }

  @Implementation
  protected static int getMagazineDocumentTemplateCurArticlePageCount() {
    return articlePages[curArticle];
  }

  @Implementation
  protected static int getMagazineDocumentTemplateArticlePages(int index) {
    return articlePages[index];
  }

  @Implementation
  protected static int getMagazineDocumentTemplateTotalScenes() {
    return totalPages();
  }

  @Implementation
  protected static void magazineDocumentTemplateSceneChangeTo(int article, int scene) {
    goTo(article, scene);
  }

  @Implementation
  protected static void onClickHome() {
    goTo(0, 0);
  }

  @Implementation
  protected static void onClickBookmarkList() {
    call("onClickBookmarkList");
  }

  @Implementation
  protected static void onClickThumbnail() {
    call("onClickThumbnail");
  }

  @Implementation
  protected static void onClickContentsList() {
    call("onClickContentsList");
  }

  /** The aspect button switches between letterboxed and stretched, through the support info. */
  @Implementation
  protected static void onClickAspect() {
    preserveAspect = !preserveAspect;
    Map<String, String> request = new HashMap<>();
    request.put("setPreserveAspectRatio", "true");
    request.put("preserveAspectRatio", String.valueOf(preserveAspect));
    supportQueue.add(request);
  }

  /** Writes the current page as {"article":A,"page":S} to __documentOptions.xml. */
  @Implementation
  protected static void saveMemoryPreviousPage() {
    if (!loaded)
      return;
    try (FileOutputStream out = new FileOutputStream(new File(contentDir, "__documentOptions.xml"))) {
      out.write(("{\"article\":" + curArticle + ",\"page\":" + curScene + "}\n").getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Implementation
  protected static void readMemoryPreviousPage(String textFeatureDir) {
    try {
      String line = new String(Files.readAllBytes(new File(textFeatureDir, "__documentOptions.xml").toPath()),
          StandardCharsets.UTF_8).trim();
      String[] parts = line.replaceAll("[{}\"]", "").split(",");
      goTo(Integer.parseInt(parts[0].split(":")[1]), Integer.parseInt(parts[1].split(":")[1]));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Implementation
  protected static boolean readTextFeatures(String textFeatureDir) {
    return textFeatureDir != null && new File(textFeatureDir).isDirectory();
  }

  // =========================================================================================
  // thumbnails and contents
  // =========================================================================================
  private static String thumb(int page) {
    return contentDir + "/thumbs/" + page + ".png";
  }

  @Implementation
  protected static void initThumbFileName() {
    new File(contentDir, "thumbs").mkdirs();
  }

  @Implementation
  protected static String getThumbFileName(int nIndex) {
    return thumb(nIndex);
  }

  /** A stand-in .dbr resource is an image behind a "DBR" header; decoding strips it in place. */
  @Implementation
  protected static void thumbailDecode(String path) {
    try {
      File file = new File(path);
      byte[] data = Files.readAllBytes(file.toPath());
      if (data.length >= 3 && data[0] == 'D' && data[1] == 'B' && data[2] == 'R')
        Files.write(file.toPath(), Arrays.copyOfRange(data, 3, data.length));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String title(int article) {
    return doc.getProperty("title." + article, "Article " + (article + 1));
  }

  @Implementation
  protected static int getContentsListDataInit() {
    return articlePages.length;
  }

  @Implementation
  protected static ContentsListData getContentsListData(ContentsListData data, int index) {
    data.articleIndex = index;
    data.pageIndex = pageIndexOf(index, 0);
    data.title = title(index);
    data.thumbFileName = thumb(data.pageIndex);
    return data;
  }

  @Implementation
  protected static int getContentsArticlesListDataInit() {
    return articlePages[curArticle];
  }

  @Implementation
  protected static ContentsArticleListData getContentsArticleListData(ContentsArticleListData data, int index) {
    data.articleIndex = curArticle;
    data.sceneIndex = index;
    data.pageIndex = pageIndexOf(curArticle, index);
    data.title = title(curArticle) + " - " + (index + 1);
    data.thumbFileName = thumb(data.pageIndex);
    return data;
  }

  // =========================================================================================
  // bookmarks
  // =========================================================================================
  @Implementation
  protected static void onClickBookmark() {
    int page = pageIndex();
    boolean on = bookmarks.add(page);
    if (!on)
      bookmarks.remove(page);
    MTopLayout.callbackHasBookmark(on);
    BroadcastMessageQueue.add(on ? "__bookmarkon" : "__bookmarkoff");
    dirty = true;
  }

  @Implementation
  protected static boolean pageHasBookmark(int width, int height) {
    return bookmarks.contains(pageIndex());
  }

  @Implementation
  protected static int getBookmarksListDataInit() {
    return bookmarks.size();
  }

  @Implementation
  protected static int getBookmarksThumbnailListDataInit() {
    return bookmarks.size();
  }

  @Implementation
  protected static BookmarkListData getBookmarksListData(BookmarkListData data, int index) {
    int page = new ArrayList<>(bookmarks).get(index);
    int[] at = articleSceneOf(page);
    data.articleIndex = at[0];
    data.sceneIndex = at[1];
    data.pageIndex = page;
    data.title = title(at[0]) + " - " + (at[1] + 1);
    data.thumbFileName = thumb(page);
    return data;
  }

  @Implementation
  protected static void removeBookmark(int boimage, int index) {
    int page = new ArrayList<>(bookmarks).get(index);
    bookmarks.remove(page);
    if (page == pageIndex()) {
      MTopLayout.callbackHasBookmark(false);
      BroadcastMessageQueue.add("__bookmarkoff");
    }
    dirty = true;
  }

  // =========================================================================================
  // text selection, highlights and memos (a highlight is a memo with no text)
  // =========================================================================================
  private static Memo selectedMemo() {
    for (Memo m : memos)
      if (m.page == pageIndex() && m.text.equals(selectedText) && !selectedText.isEmpty())
        return m;
    return null;
  }

  @Implementation
  protected static void setHighlight(int area_index, int x, int y, int text_index) {
    if (selectedText.isEmpty() || selectedMemo() != null)
      return;
    Memo m = new Memo();
    m.page = pageIndex();
    m.text = selectedText;
    m.memo = "";
    memos.add(m);
    dirty = true;
  }

  @Implementation
  protected static void removeHighlight() {
    Memo m = selectedMemo();
    if (m != null) {
      memos.remove(m);
      dirty = true;
    }
  }

  @Implementation
  protected static void setMemo(String strMemo, int width, int height, int nPosX, int nPosY) {
    call("setMemo:" + strMemo);
    if (selectedText.isEmpty())
      return;
    Memo m = selectedMemo();
    if (m == null) {
      m = new Memo();
      m.page = pageIndex();
      m.text = selectedText;
      memos.add(m);
    }
    m.memo = strMemo;
    dirty = true;
  }

  @Implementation
  protected static void deleteMemo() {
    removeHighlight();
  }

  @Implementation
  protected static int getMemos() {
    return memos.size();
  }

  @Implementation
  protected static MemoListData getMemosListData(MemoListData data, int index) {
    Memo m = memos.get(index);
    data.pageIndex = m.page;
    int[] at = articleSceneOf(m.page);
    data.articleIndex = at[0];
    data.sceneIndex = at[1];
    data.selectedText = m.text;
    data.memo = m.memo;
    return data;
  }

  @Implementation
  protected static void gotoMemo(int index) {
    goToPage(memos.get(index).page);
  }

  @Implementation
  protected static void deleteMemoList(int index) {
    memos.remove(index);
    dirty = true;
  }

  @Implementation
  protected static boolean checkSelectedMemos(boolean onMove) {
    return selectedMemo() != null;
  }

  @Implementation
  protected static void frontMemosCheck(SupportInfo supportInfo) {
    supportInfo.isSelectedMemo = selectedMemo() != null;
  }

  @Implementation
  protected static void clearTempMemo() {
    selectedText = "";
  }

  @Implementation
  protected static void clearTextSelect() {
    selectedText = "";
    Arrays.fill(selection, 0);
    dirty = true;
  }

  @Implementation
  protected static int getSelectedTextBoundStartPositionX() {
    return selection[0];
  }

  @Implementation
  protected static int getSelectedTextBoundStartPositionY() {
    return selection[1];
  }

  @Implementation
  protected static int getSelectedTextBoundEndPositionX() {
    return selection[0] + selection[2];
  }

  @Implementation
  protected static int getSelectedTextBoundEndPositionY() {
    return selection[1] + selection[3];
  }

  @Implementation
  protected static boolean getCheckedSelectedTextLine() {
    return !selectedText.isEmpty();
  }

  @Implementation
  protected static int getSelectedTextPosX() {
    return selection[0];
  }

  @Implementation
  protected static int getSelectedTextPosY() {
    return selection[1];
  }

  @Implementation
  protected static int getSelectedTextBottomPosX() {
    return selection[0] + selection[2];
  }

  @Implementation
  protected static int getSelectedTextBottomPosY() {
    return selection[1] + selection[3];
  }

  @Implementation
  protected static int getSelectedTextObjectStartPositionX() {
    return selection[0];
  }

  @Implementation
  protected static int getSelectedTextObjectStartPositionY() {
    return selection[1];
  }

  @Implementation
  protected static int getSelectedTextObjectEndPositionX() {
    return selection[0] + selection[2];
  }

  @Implementation
  protected static int getSelectedTextObjectEndPositionY() {
    return selection[1] + selection[3];
  }

  // =========================================================================================
  // search: every occurrence in the text.(article).(scene) lines, case-insensitive
  // =========================================================================================
  @Implementation
  protected static int search(String txt) {
    lastSearch = txt == null ? "" : txt;
    searchResults.clear();
    String needle = lastSearch.toLowerCase();
    if (!needle.isEmpty()) {
      for (int a = 0; a < articlePages.length; a++) {
        for (int s = 0; s < articlePages[a]; s++) {
          String text = doc.getProperty("text." + a + "." + s, "");
          int n = 0;
          for (int at = text.toLowerCase().indexOf(needle); at >= 0; at = text.toLowerCase().indexOf(needle, at + 1)) {
            SearchListData hit = new SearchListData();
            hit.pageNum = pageIndexOf(a, s);
            hit.index = n++;
            hit.text = text.substring(Math.max(0, at - 20), Math.min(text.length(), at + needle.length() + 20));
            searchResults.add(hit);
          }
        }
      }
    }
    dirty = true;
    return searchResults.size();
  }

  @Implementation
  protected static SearchListData getSearchsListData(SearchListData data, int index) {
    SearchListData hit = searchResults.get(index);
    data.pageNum = hit.pageNum;
    data.index = hit.index;
    data.text = hit.text;
    return data;
  }

  @Implementation
  protected static void gotoSearch(int pagenum, int index) {
    goToPage(pagenum);
  }

  @Implementation
  protected static void moveToSearch(boolean isSearch, int nSel) {
    if (isSearch && nSel >= 0 && nSel < searchResults.size())
      goToPage(searchResults.get(nSel).pageNum);
  }

  // =========================================================================================
  // the frame's requests
  // =========================================================================================
  /**
   * Hands out the core's requests for this frame: every flag starts false, the next queued entry
   * is applied, a page change since the last frame sets ispageName. Queued broadcast messages and
   * AudioManager/VideoManager calls go out now too.
   */
  @Implementation
  protected static void checkSupportInfo(SupportInfo supportInfo) {
    for (Field f : SupportInfo.class.getDeclaredFields()) {
      if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers())) {
        try {
          f.setBoolean(supportInfo, false);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    if (pageChanged && loaded) {
      pageChanged = false;
      MTopLayout.callbackHasBookmark(bookmarks.contains(pageIndex()));
      supportInfo.ispageName = true;
      supportInfo.pageName = "page_" + curArticle + "_" + curScene;
    }
    Map<String, String> request = supportQueue.poll();
    if (request != null) {
      fill(supportInfo, request);
      dirty = true;
    }
    while (!messageQueue.isEmpty())
      BroadcastMessageQueue.add(messageQueue.poll());
    while (!managerCalls.isEmpty())
      callManager(managerCalls.poll());
  }

  @Implementation
  protected static int getSceneCorrectMessageCount() {
    return sceneResults.size();
  }

  @Implementation
  protected static void getSceneCorrectMessage(SceneCorrectMessage msg, int index) {
    int[] r = sceneResults.get(index);
    set(msg, "scenePage", r[0]);
    set(msg, "correctAnswerCnt", r[1]);
    set(msg, "totalQuestionCnt", r[2]);
  }

  // ---- app objects ----
  @Implementation
  protected static boolean existsAppObjectOperations() {
    return !appObjectOps.isEmpty();
  }

  @Implementation
  protected static AppObjectOperation[] checkAppObjectOperations() {
    AppObjectOperation[] ops = appObjectOps.toArray(new AppObjectOperation[0]);
    appObjectOps.clear();
    for (AppObjectOperation op : ops) {
      if (op.type == 1) {
        AppObjectInfo info = new AppObjectInfo();
        info.x = op.x;
        info.y = op.y;
        info.width = op.width;
        info.height = op.height;
        info.visible = true;
        appObjects.put(op.id, info);
      } else {
        appObjects.remove(op.id);
      }
    }
    dirty = true;
    return ops;
  }

  @Implementation
  protected static void checkAppObjectInfo(long uid, AppObjectInfo appObjectInfo) {
    AppObjectInfo info = appObjects.get(uid);
    if (info == null)
      return;
    appObjectInfo.x = info.x;
    appObjectInfo.y = info.y;
    appObjectInfo.width = info.width;
    appObjectInfo.height = info.height;
    appObjectInfo.visible = info.visible;
  }

  // ---- text-edit objects ----
  @Implementation
  protected static boolean existsTextEditObjectOperations() {
    return !textEditOps.isEmpty();
  }

  @Implementation
  protected static TextEditObjectOperation[] checkTextEditObjectOperations() {
    TextEditObjectOperation[] ops = textEditOps.toArray(new TextEditObjectOperation[0]);
    textEditOps.clear();
    for (TextEditObjectOperation op : ops)
      if (op.type == 0)
        currentTextEdit = op.id;
    return ops;
  }

  @Implementation
  protected static void checkTextEditObjectInfo(long uid, TextEditObjectInfo info) {
    TextEditObjectInfo stored = textEdits.get(uid);
    if (stored == null)
      return;
    info.pointSize = stored.pointSize;
    info.bold = stored.bold;
    info.italic = stored.italic;
    info.textEditString = stored.textEditString;
  }

  @Implementation
  protected static int getTextMaxLength() {
    return textMaxLength;
  }

  @Implementation
  protected static void setTextEditObjTextString(String textStr) {
    call("setTextEditObjTextString:" + textStr);
    TextEditObjectInfo info = textEdits.get(currentTextEdit);
    if (info != null)
      info.textEditString = textStr;
    dirty = true;
  }

  @Implementation
  protected static void textEditUpdate(String text) {
    call("textEditUpdate:" + text);
    TextEditObjectInfo info = textEdits.get(currentTextEdit);
    if (info != null)
      info.textEditString = text;
    dirty = true;
  }

  // ---- audio player operations: the stand-in core never queues any ----
  @Implementation
  protected static boolean existsAudioPlayerOperations() {
    return false;
  }

  @Implementation
  protected static AudioPlayerOperation[] checkAudioPlayerOperations() {
    return new AudioPlayerOperation[0];
  }

  // =========================================================================================
  // what the player reports
  // =========================================================================================
  @Implementation
  protected static float getAudioVolume(int id) {
    return 1.0f;
  }

  @Implementation
  protected static void notifyAudioPlayed(int id) {
    call("notifyAudioPlayed:" + id);
  }

  @Implementation
  protected static void notifyAudioStopped(int id) {
    call("notifyAudioStopped:" + id);
  }

  @Implementation
  protected static void notifyAudioPaused(int id) {
    call("notifyAudioPaused:" + id);
  }

  @Implementation
  protected static void notifyAudioResumed(int id) {
    call("notifyAudioResumed:" + id);
  }

  @Implementation
  protected static void notifyVideoPlayed(int id) {
    call("notifyVideoPlayed:" + id);
  }

  @Implementation
  protected static void notifyVideoStopped() {
    call("notifyVideoStopped");
  }

  @Implementation
  protected static void notifyVideoStoppedById(int id) {
    call("notifyVideoStoppedById:" + id);
  }

  @Implementation
  protected static void notifyVideoPause(int id) {
    call("notifyVideoPause:" + id);
  }

  @Implementation
  protected static void notifyVideoResume(int id) {
    call("notifyVideoResume:" + id);
  }

  @Implementation
  protected static void videoSeekedEvent(int videoId, float time) {
    call("videoSeekedEvent:" + videoId + "," + time);
  }

  @Implementation
  protected static void setCoreCameraState(boolean bCameraState) {
    call("setCoreCameraState:" + bCameraState);
  }

  @Implementation
  protected static void setQuestionPhotoPath(String path) {
    call("setQuestionPhotoPath:" + path);
  }

  @Implementation
  protected static void photoSaveComplete() {
    call("photoSaveComplete");
  }

  @Implementation
  protected static void photoSetFileName(String filename) {
    call("photoSetFileName:" + filename);
  }

  @Implementation
  protected static void setStopLoading(boolean isStopLoading) {
    call("setStopLoading:" + isStopLoading);
  }
}
