/*
 * Drives the reader through ShadowCoreLib: each test injects a core request as a "kind:details"
 * string, runs a few frames so MTopLayout handles it, and then checks what the app did. That means
 * started intents, dialogs, toasts, views, media players and the calls the app made back into the
 * core. Error codes are collected through MTopLayout's static error listener. Every test opens a
 * fresh book folder, and @After closes all readers because much of the state lives in statics.
 */
package com.elmelix.hypermedia.dreambookplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.elmelix.hypermedia.core.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** What the core asks for, app and text-edit objects, audio and video. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCoreTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ReaderRun r;
  private final List<Integer> errors = new ArrayList<>();

  @Before
  public void open() throws Exception {
    ShadowCoreLib.reset(); // its calls from the test before
    File dir = tmp.newFolder("book");
    // The book holds two sounds, an image and a BackGround.mp3 under "DBR File"; the
    // background-music test deletes that last file on purpose.
    Files.write(new File(dir, "document.dbx").toPath(), "width=800\nheight=600\nbackground=1".getBytes());
    new File(dir, "DBR File").mkdir();
    for (String f : new String[] {"a.mp3", "b.mp3", "pic.png", "DBR File/BackGround.mp3"}) new File(dir, f).createNewFile();
    // Every media source reports 5000 ms unless a test overrides it.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    r = ReaderRun.open(dir.getPath(), true).frames(2);
    // Static, so it is set again for each test to point at this test's list.
    MTopLayout.mOnErrorListener = errors::add;
  }

  @After
  public void close() {
    ReaderRun.closeAll();
  }

  /**
   * A request alone does nothing visible; the frames let the main loop pick it up and act on it.
   */
  private void core(String what, int frames) {
    ShadowCoreLib.core(what);
    r.frames(frames);
  }

  @Test
  public void supportRequestsOpenLinksPickPhotosAndReleaseTheLoader() throws Exception {
    core("support:showUrl;url=www.example.com", 2);
    assertEquals(Uri.parse("http://www.example.com"), shadowOf(r.a()).getNextStartedActivity().getData());
    core("support:showAppLaunchUrl;appLaunchUrl=tel:5551234", 2);
    assertEquals(Intent.ACTION_DIAL, shadowOf(r.a()).getNextStartedActivity().getAction());
    core("support:photoAlbum", 2);
    ShadowActivity.IntentForResult pick = shadowOf(r.a()).getNextStartedActivityForResult();
    // The album pick uses request code 111, which is the code onActivityResult is fed below.
    assertEquals(111, pick.requestCode);
    File photo = tmp.newFile("photo.png");
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
    shadowOf(r.a()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    // The picked image is handed to the core under a fixed file name, not under the picked file's
    // own name.
    assertTrue(ShadowCoreLib.calls().stream().anyMatch(c -> c.startsWith("photoSetFileName:") && c.endsWith("/player4uxCameraCapture.jpg")));
    ((DBPlayerTest) r.a()).onActivityResult(111, Activity.RESULT_OK, new Intent()); // no uri: nothing picked
    ((DBPlayerTest) r.a()).onActivityResult(111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.png")))); // removed meanwhile
    assertEquals("Image File can't be loaded.", ShadowToast.getTextOfLatestToast());
    core("support:showScorePopup;rateScorePopup=85", 2);
    assertEquals("Your score is 85.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // A resource list naming a file the book lacks must still make the app call
    // setStopLoading:false.
    core("support:checkResourceList;resourceList=missing.png", 2);
    assertTrue(ShadowCoreLib.calls().contains("setStopLoading:false"));
    // Counted before the capture, so only the toast from this capture is measured.
    int toasts = ShadowToast.shownToastCount();
    core("message:__capture", 2); // one capture, one toast
    assertEquals(toasts + 1, ShadowToast.shownToastCount());
  }

  @Test
  public void appObjectsAreShownHiddenRemovedAndEditedTextGoesBack() {
    MTopLayout l = r.layout();
    core("appobject:type=1;id=7;appObjectType=0;stringData=pic.png;x=10;y=20;width=100;height=50", 2);
    View pic = null;
    for (int i = 0; i < l.getChildCount(); i++) if (l.getChildAt(i).getLayoutParams().width == 100) pic = l.getChildAt(i);
    assertTrue(pic instanceof MImageView);
    assertEquals(View.VISIBLE, pic.getVisibility());
    // Three frames here, where the other requests in this test use two.
    core("appinfo:id=7;visible=false", 3);
    assertEquals(View.INVISIBLE, pic.getVisibility());
    core("appobject:type=0;id=7", 2);
    // type=0 on the same id takes the view out of the layout entirely, not just out of sight.
    assertNull(pic.getParent());

    core("textedit:type=0;id=3;textEditString=Hi;maxLength=8", 2);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The first child of the private editTextViewlayout is the edit field.
    EditText edit = (EditText) ((ViewGroup) ReflectionHelpers.getField(l, "editTextViewlayout")).getChildAt(0);
    assertEquals("Hi", edit.getText().toString());
    edit.setText("Hello there");
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // maxLength=8 cuts "Hello there" (11 chars) to "Hello th" before it is sent back.
    assertTrue(ShadowCoreLib.calls().contains("setTextEditObjTextString:Hello th"));
  }

  @Test
  public void boldItalicTextEditAndAfterARetryOnlyTheNewField() {
    ViewGroup fields = ReflectionHelpers.getField(r.layout(), "editTextViewlayout");
    core("textedit:type=0;id=4;bold;italic;textEditString=Hi", 2);
    assertEquals(Typeface.BOLD_ITALIC, ((EditText) fields.getChildAt(0)).getTypeface().getStyle());
    // After a retry the old field must not stay: the same id sent again leaves exactly one child.
    core("support:checkRetrying", 1);
    core("textedit:type=0;id=4;textEditString=Hi", 2);
    assertEquals(1, fields.getChildCount());
  }

  private static MAudioMediaPlayer player(int id) {
    // Players are kept per id in a static map, so the map shows the current player for an id.
    Map<Integer, AudioObject> list = ReflectionHelpers.getStaticField(AudioManager.class, "mAudioObjectList");
    return list.get(id).player;
  }

  @Test
  public void audioIsPlayedPausedStoppedAndAnIdPlayedAgainReplacesItsPlayer() {
    core("audio:playAudio(1,a.mp3,false,0,false,null)", 1);
    MAudioMediaPlayer first = player(1);
    // Called without frames, yet a pause notification still appears in the expected sequence.
    ShadowCoreLib.core("audio:pauseAudio(1)");
    core("audio:playAudio(1,b.mp3,true,0,false,null)", 1);
    // Playing an id that already has a player releases the old one (END) before the new one plays.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    assertTrue(player(1).isPlaying());
    core("audio:stopAudio(1)", 1);
    // Only calls naming Audio are kept, so the order of the four notifications is checked exactly.
    assertEquals(List.of("notifyAudioPlayed:1", "notifyAudioPaused:1", "notifyAudioPlayed:1", "notifyAudioStopped:1"),
        ShadowCoreLib.calls().stream().filter(c -> c.contains("Audio")).collect(Collectors.toList()));
  }

  private static <T> T field(String name) {
    return ReflectionHelpers.getStaticField(AudioManager.class, name);
  }

  @Test
  public void backgroundMusicGoesOnAtResumeAndAMissingFileLeavesNoPlayerToPause() {
    MediaPlayer music = field("mediaPlayer");
    core("audio:resumeBackGroundMusic()", 1);
    // Resume reuses the same MediaPlayer instance rather than making another.
    assertSame(music, field("mediaPlayer"));
    assertTrue(music.isPlaying());
    new File(tmp.getRoot(), "book/DBR File/BackGround.mp3").delete();
    ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)); // as a phone
    core("audio:startBackGroundMusic()", 1);
    r.c.pause().resume(); // threw: pause() on a player that has no file
  }

  @Test
  public void soundLengthsKeepFractionsANamelessRecordIsOneErrorAndAFailedReplayKeepsTheFirst() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    core("audio:playAudio(1,a.mp3,false,0,false,null)", 1);
    // 2500 ms comes back as 2.5 seconds; the fraction must survive the conversion.
    assertEquals(2.5f, AudioManager.duration(1), 0);
    core("audio:playRecorded(2,false,null)", 1);
    // Replaying a recording that was never made is reported once, as 2351.
    assertEquals(List.of(2351), errors);
    core("audio:playAudio(b.mp3,0)", 1);
    MediaPlayer first = ((List<AudioObject>) field("mPlayingAudio")).get(0).player;
    // Every player created from here on is in ERROR, so the second play of b.mp3 fails.
    ShadowMediaPlayer.setCreateListener((p, s) -> { // the next player fails
      s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
      s.setState(ShadowMediaPlayer.State.ERROR);
    });
    core("audio:playAudio(b.mp3,0)", 1);
    AudioManager.pauseAllAudio();
    // pauseAllAudio must still reach the first player, which the failed replay must not have
    // displaced.
    assertFalse(first.isPlaying());
  }

  @Implements(MediaRecorder.class)
  public static class BusyMic extends ShadowMediaRecorder {
    static boolean busy = true;

    @Implementation protected void start() {
      // Throws only on the first start: the assignment inside the message flips busy to false.
      if (busy) throw new IllegalStateException("busy: " + (busy = false));
      super.start();
    }
  }

  @Implements(Camera.class)
  public static class BusyCamera extends ShadowCamera {
    /**
     * Every camera open fails, so the preview can never start.
     */
    @Implementation protected static Camera open() {
      throw new RuntimeException("busy");
    }
  }

  @Test
  @Config(shadows = {BusyMic.class, BusyCamera.class})
  public void busyMicrophoneAndCameraAreLetGoAndTheMicrophoneWorksNextTime() {
    core("audio:startRecord(a)", 1);
    MediaRecorder failed = field("recorder");
    core("audio:startRecord(a)", 1);
    // The recorder that failed is released, and the next startRecord builds a new one that
    // records.
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failed).getState());
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) field("recorder")).getState());
    core("support:photoCameraOn;photoCameraOnWidth=100;photoCameraOnHeight=80", 2);
    // One error from the microphone, then one from the camera, in that order.
    assertEquals(List.of(2353, 2613), errors);
    assertFalse(ShadowCoreLib.calls().contains("setCoreCameraState:true"));
    // After the failure the camera preview is taken off the layout again.
    assertNull(((View) ReflectionHelpers.getField(r.layout(), "mPreview")).getParent());
  }

  @Test
  public void regionVideoPlaysAndStopsAndOnlyFivePixelsPastTheContentCount() {
    core("video:activateRegion(2,clip.mp4,10,10,320,240,false,true,0)", 2);
    assertTrue(VideoManager.isPlaying());
    r.c.pause().resume(); // home and back: the cover is still on
    assertEquals(List.of(), errors);
    ShadowBuild.setModel("SHW-M500W"); // the model that covers a video outside the content
    View over = ReflectionHelpers.getStaticField(VideoManager.class, "mLayoutOverFrame");
    // Four pixels past the left edge leaves the cover hidden; five shows it, so the threshold is 5
    // px.
    VideoManager.setRegion(-4, 0, 100, 100);
    assertEquals(View.INVISIBLE, over.getVisibility());
    VideoManager.setRegion(-5, 0, 100, 100);
    assertEquals(View.VISIBLE, over.getVisibility());
    VideoManager.deactivate();
    // Deactivating reports the stop both generally and for id 2.
    assertTrue(ShadowCoreLib.calls().containsAll(List.of("notifyVideoStopped", "notifyVideoStoppedById:2")));
  }

  @Test
  public void regionVideoAfterAFullScreenOneIsLaidOut() {
    core("video:activate(3,clip.mp4,false,false,0)", 2);
    // Back leaves the full-screen video first; the region video that follows must still come up
    // playing.
    r.a().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    r.frames(2);
    core("video:activateRegion(5,clip.mp4,20,20,120,90,false,true,0)", 3);
    assertTrue(VideoManager.isPlaying());
  }
}
