/*
 * Opens a content package in an MTopLayout viewer and keeps track of how long it was read. The
 * content is either a directory under contentsPath or a .zip/.dbz archive there. Archives, and an
 * other.zip found inside a directory, are unpacked by ExtractZipFileTaskInSdcard on a background
 * thread. That task then opens the unpacked directory and makes the layout the content view;
 * otherwise the directory is opened directly. The back key and the layout's close button both ask
 * for confirmation before uninitDB and finish. onDestroy adds sessions longer than five seconds to
 * the read record kept for content_id.
 */
package cn.pelnevo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DownLoad_Util;
import android.os.Environment;
import android.os.ProgressCallback;
import android.os.SuccessCallback;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.pelnevo.toolutils.DataUtils;

import com.elmelix.hypermedia.core.CoreLib;
import com.elmelix.hypermedia.core.MTopLayout;
import com.elmelix.hypermedia.core.VideoManager;
import com.elmelix.hypermedia.dbstreaming.ContentsUpdate;
import com.elmelix.hypermedia.interfaces.OnCloseListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DBPlayerActivity extends Activity{
	private Context context = this;
	private MTopLayout mLayout;
	/**
	 * Default root for content; replaced in onCreate when the content is given by a full path in
	 * CONTENT_ROOT_PATH instead of by name.
	 */
	private String contentsPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/update_test_local";
	private String contents_name = "";
	/**
	 * Wall-clock times in milliseconds taken in onCreate and onDestroy; their difference gives the
	 * reading time.
	 */
	private long startTimeLong = 0 , stopTimeLong = 0;
	/**
	 * Key under which updateReadRecord loads and stores the read count and time.
	 */
	private int content_id = 0;
	/**
	 * Shared with ExtractZipFileTaskInSdcard, which creates it in onPreExecute, updates it per
	 * entry and dismisses it in onPostExecute.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialog_Download;
	private ContentsUpdate mUpdate;

	private static final String DOC_FILE_DBPLAYER = "document.dbplayer";
	private static final String DOC_FILE_DBX = "document.dbx";
	private static final String DOC_FILE_ST = "document.st";
	
	public static final String SELECT_CONTENTS = "select_contents";
	public static final String CONTENT_ROOT_PATH = "content_root_path";
	public static final String CONTENT_SERVER_URL = "content_server_url";

	@Override
	protected void onCreate(Bundle icicle) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(icicle);
		startTimeLong = System.currentTimeMillis();
		Intent intent = getIntent();
		contents_name = intent.getStringExtra(SELECT_CONTENTS);
		// The extra must be a numeric string; a missing or non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		content_id = Integer.valueOf(getIntent().getExtras().getString("content_id"));
		// Without a name, the full path is split at its last slash, e.g. "/sdcard/books/novel.zip"
		// gives contentsPath "/sdcard/books" and contents_name "novel.zip"; a path with no slash
		// makes substring(0, -1) throw.
		if(TextUtils.isEmpty(contents_name)){
			String content_root_path= intent.getStringExtra(CONTENT_ROOT_PATH);
			int index = content_root_path.lastIndexOf("/");
			contentsPath = content_root_path.substring(0, index);
			contents_name = content_root_path.substring(index+1);
		}
		String content_server_url = intent.getStringExtra(CONTENT_SERVER_URL);
		if(!TextUtils.isEmpty(content_server_url)){
			// SERVER_URL is static, so the value set here is seen by every ContentsUpdate user in
			// the process, not just this activity.
			ContentsUpdate.SERVER_URL = content_server_url;
		}
		mLayout = new MTopLayout(context);
		mLayout.setOnCloseListener(new OnCloseListener(){
			@Override
			public void onClose() {
				new AlertDialog.Builder(DBPlayerActivity.this)
				.setTitle(R.string.notification)
				.setMessage(R.string.really_quit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uninitDB();
						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
			}
		});

		mUpdate = new ContentsUpdate(contents_name);
		// The resource URL is handed to the layout here, before SERVER_URL is cleared below for
		// directory content, so the layout keeps the value from the intent or the earlier static
		// value.
		MTopLayout.setResDownloadURL(ContentsUpdate.SERVER_URL);

		// The name's suffix picks the route: .zip or .dbz is unpacked as an archive, anything else
		// is treated as a directory.
		if(!contents_name.endsWith(".zip") && !contents_name.endsWith(".dbz")){

			File contentsDir = new File(contentsPath+"/"+contents_name);	//contents目录
			if(!contentsDir.exists()){
				contentsDir.mkdirs();
			}
			// A directory may carry its resources as other.zip; it is unpacked into the directory
			// itself, because the task's target name starts equal to contents_name.
			final File other_file = new File(contentsPath+"/"+contents_name+"/other.zip");
			ContentsUpdate.SERVER_URL = "";	//强制设置为空字符串，不需要做更新
			if(TextUtils.isEmpty(ContentsUpdate.SERVER_URL)){		//没有SERVER_URL（不需要做版本控制）

				if(other_file.exists()){
					// The task opens the content and sets the view itself after unpacking, so
					// neither is done here.
					new ExtractZipFileTaskInSdcard(other_file).execute();
				}else{
					mLayout.openContent(contentsPath+"/"+contents_name);
					setContentView(mLayout);
				}
			}else{													//有SERVER_URL（需要做版本控制）

				/* 创建downloadinfo.tmp */
				File download_info_file = new File(contentsPath+"/"+contents_name+"/downloadinfo.tmp");
				if(!download_info_file.exists()){	//不存在，创建
					try {
						download_info_file.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				progressDialog_Download = showProgressDialog("检查更新中，请稍等...", ProgressDialog.STYLE_SPINNER);

				final ProgressCallback progressCallback = new ProgressCallback(){

					@Override
					public void progress(int val) {
						progressDialog_Download.setProgress(val);
					}

				};

				File st_file = new File(contentsPath+"/"+contents_name+"/"+DOC_FILE_ST);
				File dbx_file = new File(contentsPath+"/"+contents_name+"/"+DOC_FILE_DBX);
				File player_file = new File(contentsPath+"/"+contents_name+"/"+DOC_FILE_DBPLAYER);
				//检查doc文件是否存在
				if(st_file.exists() || dbx_file.exists()|| player_file.exists()){	//版本校验
					mUpdate.versionChecked(contentsPath+"/"+contents_name,new SuccessCallback<String>() {
						@Override
						public void success(String msg) {
							// Only the exact message "versioncheck_not_match" starts a download;
							// any other message opens what is already on disk.
							if("versioncheck_not_match".equals(msg)){ 
								progressDialog_Download.dismiss();
								progressDialog_Download = showProgressDialog("此书有更新，请稍等...", ProgressDialog.STYLE_HORIZONTAL);
								mUpdate.downloadContents(contentsPath+"/"+contents_name,new SuccessCallback<Boolean>() {
									@Override
									public void success(Boolean isSuccess) {
										progressDialog_Download.dismiss();
										if(isSuccess){
											new ExtractZipFileTaskInSdcard(other_file).execute();
											mUpdate.versionRename(contentsPath+"/"+contents_name);
										}else{
											Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
											finish();
										}
									}
								}, progressCallback);
							} else {
								progressDialog_Download.dismiss();
								if(other_file.exists()){
									new ExtractZipFileTaskInSdcard(other_file).execute();
								}else{
									mLayout.openContent(contentsPath+"/"+contents_name);
									setContentView(mLayout);
								}
							}
						}
					});
				}else{		//不存在，下载，然后zip解压
					if(other_file.exists()){
						progressDialog_Download.dismiss();
						new ExtractZipFileTaskInSdcard(other_file).execute();
					} else {
						progressDialog_Download.dismiss();
						//下载doc文件
						progressDialog_Download = showProgressDialog("此书有更新，请稍等...", ProgressDialog.STYLE_HORIZONTAL);
						mUpdate.downloadContents(contentsPath+"/"+contents_name,new SuccessCallback<Boolean>() {
							@Override
							public void success(Boolean isSuccess) {
								progressDialog_Download.dismiss();
								if(isSuccess){
									new ExtractZipFileTaskInSdcard(other_file).execute();
								}else{
									Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}, progressCallback);
					}
				}
			}

		}else{
			File contentsDir_zip = new File(contentsPath+"/"+contents_name);	//zip文件
			new ExtractZipFileTaskInSdcard(contentsDir_zip).execute();
		}

	}

	/**
	 * Guarded by the null check, so repeated calls from the quit dialog and then onDestroy tear
	 * down only once; the null mLayout it leaves also tells a running extraction task not to open
	 * the content.
	 */
	private void uninitDB(){
		if(mLayout!=null){
			mLayout.onDestroy();
			mLayout = null;
			//停止后台下载
			DownLoad_Util.stopDownload();
		}
	}

	/**
	 * Builds and shows a progress dialog that cannot be dismissed by touching outside it.
	 */
	private ProgressDialog showProgressDialog(String message, int progressStyle){
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setProgressStyle(progressStyle);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {   
			@Override  
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
				boolean handled = false;
				// While a progress dialog has focus, back on key-up is passed to onKeyDown so the
				// quit dialog still appears; returning true stops the progress dialog from also
				// handling the key.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					DBPlayerActivity.this.onKeyDown(keyCode, event);
					handled = true;
				} 

				return handled;  
			}  
		});  
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mLayout!=null){
			mLayout.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mLayout!=null){
			mLayout.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//统计阅读数据
		stopTimeLong = System.currentTimeMillis();
		// The interval is cast to int before dividing, so e.g. 12,400 ms is recorded as 12
		// seconds; sessions of five seconds or less leave the record untouched.
		if(stopTimeLong - startTimeLong > 5000){	//阅读时间大于5秒，记为阅读，即统计阅读次数、阅读时间
			updateReadRecord( (int)(stopTimeLong - startTimeLong)/1000 );
		}
		// Runs after the read record is saved, and does nothing if the quit dialog already tore
		// the layout down.
		uninitDB();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			if(mLayout!=null){
				// While a fullscreen video plays, back only stops the video and the quit dialog is
				// not shown.
				if(VideoManager.isPlayingFullscreenVideo()){
					mLayout.stopVideo();
				}else{
					new AlertDialog.Builder(this)
					.setTitle(R.string.notification)
					.setMessage(R.string.really_quit)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							uninitDB();
							finish();
						}
					}).setNegativeButton(R.string.no, null).show();
				}
			}else{
				new AlertDialog.Builder(this)
				.setTitle(R.string.notification)
				.setMessage(R.string.really_quit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uninitDB();
						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
			}
			// Back is always consumed here so the default finish does not bypass the confirmation.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 111 returns a picked image. It is decoded at full size, and on OutOfMemoryError
		// decoded again at inSampleSize 4, a quarter of the width and height.
		if (requestCode == 111 && data !=null && data.getData() != null) {
			Bitmap selPhoto = null;
			Uri selPhotoUri = data.getData();
			try {
				AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(selPhotoUri,"r");

				BitmapFactory.Options opt = new BitmapFactory.Options();
				try{
					opt.inSampleSize = 1;
					selPhoto = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opt);
				}catch(OutOfMemoryError ome){
					try{
						Log.e("test","retry decode Image File in onActivityResult");
						opt.inSampleSize = 4;
						selPhoto = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opt);
					}catch(Throwable e){
						e.printStackTrace();
						Toast.makeText(getBaseContext(), "内存不足.", Toast.LENGTH_SHORT).show();

					}
				}
				// The descriptor is closed only when decoding finishes; an exception from opening
				// or decoding skips straight to the catch.
				afd.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			Log.e("test","in onActivityResult PhotoUri : "+selPhotoUri.toString());
			Log.e("test","in onActivityResult Path : "+selPhotoUri.getPath());
			Log.e("test","in onActivityResult Query : "+selPhotoUri.getQuery());
			// Whatever was decoded is re-encoded as JPEG at quality 100 to a fixed file on
			// external storage, and that path is given to CoreLib.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/player4uxCameraCapture.jpg");
			try {			
				ByteArrayOutputStream stream = new ByteArrayOutputStream();  
				selPhoto.compress(Bitmap.CompressFormat.JPEG , 100, stream);   		      
				byte[] byteArray = stream.toByteArray(); 

				FileOutputStream outputStream = new FileOutputStream(file);
				outputStream.write(byteArray);
				outputStream.close();
				Log.e("test",file.getPath());
				CoreLib.photoSetFileName(file.getPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
			}catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
			}catch (NullPointerException npe){
				npe.printStackTrace();
				Toast.makeText(getBaseContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
			}
		}
		else if(requestCode == MTopLayout.QUESTION_CAMERA){
			File question_path = new File(mLayout.getQuestionCameraPath());
			if(question_path.exists()){
				CoreLib.setQuestionPhotoPath(question_path.getPath());
			}
			else{
				CoreLib.setQuestionPhotoPath("");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class ExtractZipFileTaskInSdcard extends AsyncTask<String, Void, String> {
		private File zipFile ;
		/**
		 * Name of the target directory under contentsPath. It starts as contents_name for
		 * directory content and loses its suffix in onPreExecute for archives.
		 */
		private String contents_name_zipdir = contents_name;
		/**
		 * Entry count of the archive being unpacked, read before streaming so each entry can be
		 * turned into a percentage.
		 */
		private int entryCount = 0;

		/**
		 * recordProgressTime stores the current time here when forced, or when more than INTERVAL
		 * has passed since the last stored time.
		 */
		private long lastCall = 0;
		private static final long INTERVAL = 500; // ms between calls

		public ExtractZipFileTaskInSdcard(File zipFile) {
			this.zipFile = zipFile;
		}

		@Override
		protected String doInBackground(String... params) {
			// Any exception while unpacking becomes "Fail", which onPostExecute turns into a toast
			// and finish.
			String result = "Success";
			try {
				createDocumentFileInSdCard(zipFile);
			} catch (Exception e) {
				result = "Fail";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog exists before the
			// background loop first sets progress.
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("解压中，请稍等...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			/**
			 * contents_name_zipdir：解压目标目录名（去掉.zip/.dbz后缀）
			 */
			if(contents_name.endsWith(".zip") || contents_name.endsWith(".dbz")){	//zip解压过程，解压成功需要删除zip包
				// The target directory drops the archive suffix, e.g. "novel.dbz" unpacks into
				// contentsPath + "/novel".
				contents_name_zipdir = contents_name.substring(0, contents_name.lastIndexOf("."));
				final File contents_dir_File = new File(contentsPath+"/"+contents_name_zipdir);
				if(!contents_dir_File.exists()){
					contents_dir_File.mkdirs();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if(mLayout==null) return;	// destroyed while extracting: nothing left to show
			progressDialog.dismiss();
			if(!result.contentEquals("Success")){
				Toast.makeText(DBPlayerActivity.this, "解压失败", Toast.LENGTH_LONG).show();
				finish();
			}else{
				// On success the archive itself is removed, either the outer .zip/.dbz or the
				// other.zip that was unpacked.
				zipFile.delete(); 	//删除zip包
				mLayout.openContent(contentsPath+"/"+contents_name_zipdir);
				setContentView(mLayout);
			}
		}

		private void createDocumentFileInSdCard(File zipFile) throws Exception {
			// other.zip on its own fills the whole 0–100 bar. An outer archive fills 0–50, and the
			// other.zip it may contain fills 50–100 and is then deleted.
			if(zipFile.getName().equals("other.zip")){	//该zip文件为other.zip，被解压
				unzipFile(zipFile,0,100);
			}else{	//该zip文件为外层zip
				unzipFile(zipFile,0,50);
				final File otherFile = new File(contentsPath+"/"+contents_name_zipdir+"/other.zip");
				if(otherFile.exists()){
					unzipFile(otherFile,50,50);
					otherFile.delete();
				}
			}

		}

		/**
		 * Counts entries with ZipFile first, then streams them with ZipInputStream. Progress is
		 * start plus index times percentCount divided by entryCount; an empty archive never enters
		 * the loop, so the division is never reached with zero.
		 */
		private void unzipFile(File zipFile, int start, int percentCount) throws Exception {
			ZipFile file = new ZipFile(zipFile);
			entryCount = file.size();
			file.close();
			ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze;
			int index = 0;
			try {
				while ((ze = zip.getNextEntry()) != null) {
					final String path = ze.getName();
					// Checked before any directory or file is created, so an entry that escapes
					// the target directory aborts the whole unpack with an IOException.
					checkEntryPath(contentsPath+"/"+contents_name_zipdir, path);
					index ++;
					// For example, with start 50, percentCount 50 and 10 entries, the third entry
					// gives 3 * 50 / 10 + 50 = 65.
					int percent = (index * percentCount) / (entryCount) + start;
					// Entries with a slash may arrive before their parent directory entry, so the
					// parent is made here; if mkdirs fails, the unpack stops.
					if (ze.getName().indexOf("/") != -1) {
						File f = new File(contentsPath+"/"+contents_name_zipdir +"/" + path);
						File directory = new File(f.getParent());
						if (!directory.exists()) {
							if (!directory.mkdirs()) {
								throw new IOException("Unable to create folder "
										+ directory);
							}
						}
					}
					// A directory entry is created as a directory; any other entry is written as a
					// file under the contents directory.
					if (!ze.isDirectory()) {
						FileOutputStream fout = new FileOutputStream(contentsPath+"/"+contents_name_zipdir +"/"+ path);
						byte[] bytes = new byte[2048];
						int len;
						BufferedOutputStream out = new BufferedOutputStream(fout);
						try {
							while((len = zip.read(bytes)) != -1) {
								out.write(bytes, 0, len);
								recordProgressTime(false);
							}
							// Closing the entry after its data has been read moves the stream on
							// to the next entry.
							zip.closeEntry();
						} finally {
							out.close();
							fout.close();
						}
					} else {
						File unzip_dir = new File(contentsPath+"/"+contents_name_zipdir +"/"+ path);
						if(!unzip_dir.exists()){
							unzip_dir.mkdirs();//目录
						}
						zip.closeEntry();
					}
					progressDialog.setProgress(percent);
					recordProgressTime(true);
				}  
			} finally {
				zip.close();
			}
		}

		/**
		 * Both paths are made canonical, so ".." and links are resolved before comparing. The
		 * separator in the prefix test stops a sibling such as "/base/novel2" from passing as
		 * inside "/base/novel".
		 */
		private void checkEntryPath(String baseDir, String entryName) throws IOException {
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(base, entryName).getCanonicalFile();
			if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
				throw new IOException("Zip entry is outside of the target folder: " + entryName);
			}
		}

		private void recordProgressTime(boolean force) {
			long current = System.currentTimeMillis();
			if (force || current > lastCall + INTERVAL) {
				lastCall = current;
			}
		}
	}

	/**
	 * 
	 * Description 功能描述： 读者阅读同一本电子书，阅读次数加一，阅读时间累加；
	 *                       累加的阅读时间 = 关闭电子书时时间值减去打开电子书时时间值。
	 */
	public void updateReadRecord(int readTime) {
		/**
		 * 已读标志，始终为true
		 */
		Boolean flag = true;

		// The record is [read flag, read count, total seconds]. With three fields the count goes
		// up by one and the time is added, e.g. ["true","2","30"] with 12 seconds becomes
		// ["true","3","42"]. A single-field record is replaced by a first reading, and any other
		// length is left unchanged.
		String[] readRecordOriginal = DataUtils.getReadRecordByUserId(String.valueOf(content_id), DBPlayerActivity.this);

		if(readRecordOriginal.length == 3){

			//当前阅读时间+上一阅读次数
			int readNumSave = Integer.valueOf(readRecordOriginal[1]);
			int readTimeSave = Integer.valueOf(readRecordOriginal[2]);

			String[] readRecord = {Boolean.toString(flag), String.valueOf(readNumSave+1), String.valueOf(readTimeSave+readTime)};

			DataUtils.setReadRecordByUserId(String.valueOf(content_id), readRecord, DBPlayerActivity.this);

		}else if(readRecordOriginal.length == 1){
			String[] readRecord = {Boolean.toString(flag), String.valueOf(1), String.valueOf(readTime)};
			DataUtils.setReadRecordByUserId(String.valueOf(content_id), readRecord, DBPlayerActivity.this);
		}
	}
}
