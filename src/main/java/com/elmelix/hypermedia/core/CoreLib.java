/*
 * Declares the Java entry points of a native engine. Every method is native, so all behaviour
 * lives in the libraries loaded by the static initializer. That initializer runs on first use of
 * the class, so the libraries are loaded before any of these methods can be called, and a missing
 * library fails there rather than at a later call. Callers use the class in two ways: as commands
 * and queries into the engine (content, pages, memos, search, bookmarks, text selection), and as
 * notifications back into it. AudioManager, for example, reports each played, paused, resumed or
 * stopped audio id, and reads per-id volume and the background-music setting.
 */
package com.elmelix.hypermedia.core;

import android.util.Log;

import com.elmelix.hypermedia.data.SceneCorrectMessage;

public class CoreLib
{
	/**
	 * System.loadLibrary maps each short name to a platform file name, such as "_core" to
	 * lib_core.so on Android. It throws UnsatisfiedLinkError if the file is not found, which
	 * aborts class initialization.
	 */
	static
	{
		System.loadLibrary("_curl");
		System.loadLibrary("_json");
		System.loadLibrary("_core_external");
		System.loadLibrary("_core");
		System.loadLibrary("_main");
		// These log lines run once per class load, after every library has loaded; a failed load
		// throws before they are reached.
		Log.i("DBPlayer", "Core Ver = 47");
		Log.i("DBPlayer", "Android player Ver = 3.5.46.35 ");
	}

	public static native void init();
	public static native void uninit();
	public static native void pause();
	public static native void resume();
	public static native boolean update();
	public static native void draw();
	/**
	 * getContentInfo returns void, so its results can reach Java only through the ContentInfo
	 * passed in. The same holds for frontMemosCheck, checkSupportInfo, getSceneCorrectMessage and
	 * the check...Info calls below.
	 */
	public static native void getContentInfo(ContentInfo contentInfo);
	public static native String loadContent(String contentDir, int width, int height, String additional);
	public static native void refreshContent(int width, int height, float scale);
	//touch event
	public static native void pressEvent(int pointerId, float x, float y, boolean isUpDown);
	/**
	 * Each touch call carries a pointer id so that separate fingers stay apart; only pressEvent
	 * takes the isUpDown flag.
	 */
	public static native void moveEvent(int pointerId, float x, float y);
	public static native void releaseEvent(int pointerId, float x, float y);
	
	public static native String getThumbFileName(int nIndex);
	public static native void initThumbFileName();
	public static native void thumbailDecode(String path);
	
	public static native boolean readTextFeatures(String textFeatureDir);
	public static native void saveMemoryPreviousPage();
	public static native void readMemoryPreviousPage(String textFeatureDir);
	
	public static native boolean pageHasBookmark(int width, int height);
	public static native void setAccelerometer(int nType, int x, int y);
	public static native void setMemo(String strMemo, int width, int height, int nPosX, int nPosY);
	public static native void deleteMemo();
	public static native int getMemos();
	/**
	 * The list getters here and below take an index and an instance of the type they return. Each
	 * is paired with an int-returning call for the same list, such as getMemos,
	 * getBookmarksListDataInit or getContentsListDataInit.
	 */
	public static native MemoListData getMemosListData(MemoListData memoListData, int index);
	public static native void gotoMemo(int index);
	public static native void deleteMemoList(int index);
	public static native int  search(String txt);
	public static native void removeHighlight();
	public static native void moveToSearch(boolean isSearch, int nSel);
	public static native SearchListData getSearchsListData(SearchListData searchBookmarkListData, int index);
	public static native void removeBookmark(int boimage, int index);
	public static native void onClickHome();
	public static native void onClickBookmarkList();
	public static native void onClickBookmark();
	public static native void onClickThumbnail();
	public static native void onClickContentsList();
	public static native void onClickAspect();

	public static native int getBookmarksThumbnailListDataInit();
	public static native int getBookmarksListDataInit();
	public static native BookmarkListData getBookmarksListData(BookmarkListData bookmarkData, int index);

	public static native int pageIndex();
	public static native int pageTotal();
	public static native boolean checkSelectedMemos(boolean onMove);
	public static native void frontMemosCheck(SupportInfo supportInfo);
	public static native boolean checkUserType();
	public static native void gotoSearch(int pagenum, int index);
	public static native void setQuestionPhotoPath(String path);
	public static native void photoSaveComplete();
	public static native void photoSetFileName(String filename);
	public static native void clearTempMemo();
	public static native int getTextMaxLength();

	public static native void clearTextSelect();
	public static native int getSelectedTextBoundStartPositionX();
	public static native int getSelectedTextBoundStartPositionY();
	public static native int getSelectedTextBoundEndPositionX();
	public static native int getSelectedTextBoundEndPositionY();
	public static native boolean getCheckedSelectedTextLine();
	public static native int getSelectedTextPosX();
	public static native int getSelectedTextPosY();
	public static native int getSelectedTextBottomPosX();
	public static native int getSelectedTextBottomPosY();
	public static native int getSelectedTextObjectStartPositionX();
	public static native int getSelectedTextObjectStartPositionY();
	public static native int getSelectedTextObjectEndPositionX();
	public static native int getSelectedTextObjectEndPositionY();
	public static native int getContentsArticlesListDataInit();

	public static native int getContentsListDataInit();
	public static native ContentsListData getContentsListData(ContentsListData contentListData, int index);
	public static native ContentsArticleListData getContentsArticleListData(ContentsArticleListData contentListData, int index);
	/**
	 * AudioManager.playAudio reads getAudioVolume each time a keyed player starts.
	 * startBackGroundMusic tests getBKGround only for being empty.
	 */
	public static native float getAudioVolume(int id);
	public static native String getBKGround();
	public static native void startDocument();
	public static native void initDocument();
	public static native void uninitDocument();
	public static native String getDocumentTempletType();
	public static native void setIsTegra(boolean isTegra);

	//////////////////////////////////////////////////////////////////////////////////////
	// MagazineDocumentTemplate
	//////////////////////////////////////////////////////////////////////////////////////
	public static native int getMagazineDocumentTemplateTotalArticles();
	public static native int getMagazineDocumentTemplateCurArticle();
	public static native int getMagazineDocumentTemplateCurScene();
	public static native int getMagazineDocumentTemplateCurArticlePageCount();
	public static native int getMagazineDocumentTemplateArticlePages(int index);
	public static native int getMagazineDocumentTemplateTotalScenes();
	public static native void magazineDocumentTemplateSceneChangeTo(int article, int scene);

	//////////////////////////////////////////////////////////////////////////////////////
	// Audio & Video
	//////////////////////////////////////////////////////////////////////////////////////
	public static native void notifyAudioPlayed(int id);
	/**
	 * AudioManager calls notifyAudioPlayed once a player is stored, and notifyAudioStopped on stop
	 * and on completion. It sends the paused and resumed notifications from both the single-id and
	 * the all-audio methods. The id is always the caller-given key of AudioManager's map.
	 */
	public static native void notifyAudioStopped(int id);
	public static native void notifyAudioPaused(int id);
	public static native void notifyAudioResumed(int id);

	public static native void notifyVideoPlayed(int id);
	/**
	 * notifyVideoStopped takes no id, unlike notifyVideoStoppedById.
	 */
	public static native void notifyVideoStopped();
	public static native void notifyVideoStoppedById(int id);
	public static native void notifyVideoPause(int id);
	public static native void notifyVideoResume(int id);

	public static native void videoSeekedEvent(int videoId,float time);
	
	public static native int getSceneCorrectMessageCount();
	/**
	 * Read one index at a time, up to the count from getSceneCorrectMessageCount, into the object
	 * passed in.
	 */
	public static native void getSceneCorrectMessage(SceneCorrectMessage sceneCorrectMsg,int index);
	public static native void	 setCoreCameraState(boolean bCameraState);
	
	public static native void setHighlight(int area_index,int x,int y,int text_index);
	public static native void setTextEditObjTextString(String textStr);
	public static native void textEditUpdate(String text);
	public static native void setStopLoading(boolean isStopLoading);
	//Question
	public static native boolean existsAppObjectOperations();
	/**
	 * Operations come in pairs: a boolean exists... call, then a check... call that returns the
	 * array of operations. The per-object details are read by uid into a holder object.
	 */
	public static native AppObjectOperation[] checkAppObjectOperations();
	public static native void checkAppObjectInfo(long uid, AppObjectInfo appObjectInfo);
	public static native boolean existsTextEditObjectOperations();
	public static native TextEditObjectOperation[] checkTextEditObjectOperations();
	public static native void checkTextEditObjectInfo(long uid, TextEditObjectInfo info);
	////////////////////////////////////////////////////
	//Audio Player
	public static native boolean existsAudioPlayerOperations();
	/**
	 * Follows the same exists-then-check pattern as the app-object and text-edit operations above.
	 */
	public static native AudioPlayerOperation[] checkAudioPlayerOperations();
	public static native void checkSupportInfo(SupportInfo supportInfo);
}
