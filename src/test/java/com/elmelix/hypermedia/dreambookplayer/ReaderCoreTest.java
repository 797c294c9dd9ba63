package com.elmelix.hypermedia.dreambookplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.elmelix.hypermedia.core.*;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 and 7: what the core asks for, the app objects, audio and video. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCoreTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ReaderRun r;

  @Before
  public void open() throws Exception {
    File dir = tmp.newFolder("book");
    Files.write(new File(dir, "document.dbx").toPath(), "width=800\nheight=600\n".getBytes());
    for (String f : new String[] {"a.mp3", "b.mp3", "pic.png"}) new File(dir, f).createNewFile();
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    r = ReaderRun.open(dir.getPath(), true).frames(2);
  }

  private Intent next(String core) {
    ShadowCoreLib.core(core);
    r.frames(2);
    return shadowOf(r.a()).getNextStartedActivity();
  }

  @After
  public void close() {
    ReaderRun.closeAll();
  }

  @Test
  public void supportRequestsOpenLinksPickPhotosAndReleaseTheLoader() throws Exception {
    assertEquals(Uri.parse("http://www.example.com"), next("support:showUrl;url=www.example.com").getData());
    assertEquals(Intent.ACTION_DIAL, next("support:showAppLaunchUrl;appLaunchUrl=tel:5551234").getAction());
    ShadowCoreLib.core("support:photoAlbum");
    r.frames(2);
    ShadowActivity.IntentForResult pick = shadowOf(r.a()).getNextStartedActivityForResult();
    assertEquals(111, pick.requestCode);
    File photo = tmp.newFile("photo.png");
    android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
    shadowOf(r.a()).receiveResult(pick.intent, -1, new Intent().setData(Uri.fromFile(photo)));
    assertTrue(ShadowCoreLib.calls().stream().anyMatch(c -> c.startsWith("photoSetFileName:") && c.endsWith("player4uxCameraCapture.jpg")));
    ShadowCoreLib.core("support:checkResourceList;resourceList=missing.png");
    r.frames(2);
    assertTrue(ShadowCoreLib.calls().contains("setStopLoading:false"));
  }

  @Test
  public void appObjectsAreShownMovedAndRemovedAndEditTextGoesBack() {
    MTopLayout l = r.layout();
    ShadowCoreLib.core("appobject:type=1;id=7;appObjectType=0;stringData=pic.png;x=10;y=20;width=100;height=50");
    r.frames(2);
    View pic = null;
    for (int i = 0; i < l.getChildCount(); i++)
      if (((MTopLayout.LayoutParams) l.getChildAt(i).getLayoutParams()).width == 100) pic = l.getChildAt(i);
    assertTrue(pic instanceof MImageView);
    assertEquals(View.VISIBLE, pic.getVisibility());
    ShadowCoreLib.core("appinfo:id=7;visible=false");
    r.frames(3);
    assertEquals(View.INVISIBLE, pic.getVisibility());
    ShadowCoreLib.core("appobject:type=0;id=7");
    r.frames(2);
    assertNull(pic.getParent());

    ShadowCoreLib.core("textedit:type=0;id=3;textEditString=Hi;maxLength=8");
    r.frames(2);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    EditText edit = (EditText) ((android.view.ViewGroup) ReflectionHelpers.getField(l, "editTextViewlayout")).getChildAt(0);
    assertEquals("Hi", edit.getText().toString());
    edit.setText("Hello there");
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertTrue(ShadowCoreLib.calls().contains("setTextEditObjTextString:Hello th"));
  }

  @Test
  public void audioByIdIsPlayedPausedStoppedAndAnIdPlayedAgainReplacesItsPlayer() {
    ShadowCoreLib.core("audio:playAudio(1,a.mp3,false,0,false,null)");
    r.frames(1);
    MediaPlayerOf first = new MediaPlayerOf(1);
    ShadowCoreLib.core("audio:pauseAudio(1)");
    ShadowCoreLib.core("audio:playAudio(1,b.mp3,true,0,false,null)");
    r.frames(1);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(first.player).getState());
    assertTrue(new MediaPlayerOf(1).player.isPlaying());
    ShadowCoreLib.core("audio:stopAudio(1)");
    r.frames(1);
    assertEquals(java.util.List.of("notifyAudioPlayed:1", "notifyAudioPaused:1", "notifyAudioPlayed:1", "notifyAudioStopped:1"),
        ShadowCoreLib.calls().stream().filter(c -> c.contains("Audio")).collect(java.util.stream.Collectors.toList()));
  }

  private static class MediaPlayerOf {
    final MAudioMediaPlayer player;

    MediaPlayerOf(int id) {
      java.util.Map<Integer, AudioObject> list = ReflectionHelpers.getStaticField(AudioManager.class, "mAudioObjectList");
      player = list.get(id).player;
    }
  }

  @Test
  public void regionVideoPlaysAndStopsAndOnlyFivePixelsPastTheContentCount() {
    ShadowCoreLib.core("video:activateRegion(2,clip.mp4,10,10,320,240,false,true,0)");
    r.frames(2);
    assertTrue(VideoManager.isPlaying());
    ShadowBuild.setModel("SHW-M500W");
    View over = ReflectionHelpers.getStaticField(VideoManager.class, "mLayoutOverFrame");
    VideoManager.setRegion(-4, 0, 100, 100);
    assertEquals(View.INVISIBLE, over.getVisibility());
    VideoManager.setRegion(-5, 0, 100, 100);
    assertEquals(View.VISIBLE, over.getVisibility());
    VideoManager.deactivate();
    assertTrue(ShadowCoreLib.calls().containsAll(java.util.List.of("notifyVideoStopped", "notifyVideoStoppedById:2")));
  }
}
