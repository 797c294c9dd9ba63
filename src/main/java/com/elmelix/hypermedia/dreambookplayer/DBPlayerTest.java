/*
 * Opens a document package whose path comes in the launching intent and shows it in an MTopLayout.
 * Zip or dbz archives are first extracted into a folder next to them when no extracted document
 * file is found there. onCreate picks one of three paths by the path's ending. The archive and
 * folder cases run ExtractZipFileTaskInSdcard, whose onPostExecute opens contentsPath and sets the
 * layout as the content view. contentsPath, progressDialog and mLayout are shared between the
 * activity and that task, and each confirmed quit and onDestroy goes through uninitDB.
 */
package com.elmelix.hypermedia.dreambookplayer;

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
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.elmelix.hypermedia.core.CoreLib;
import com.elmelix.hypermedia.core.MTopLayout;
import com.elmelix.hypermedia.core.VideoManager;
import com.elmelix.hypermedia.interfaces.OnCloseListener;
import com.elmelix.hypermedia.interfaces.OnQuestionJsonListener;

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

public class DBPlayerTest extends Activity
{
	private static final String ASSET_FILE = "document.zip";
	/**
	 * Top-level document files; onCreate treats an archive as already extracted when one of them
	 * is in contentsPath, checking .st, then .dbx, then .dbplayer.
	 */
	private static final String DOC_FILE_DBX = "document.dbx";
	private static final String DOC_FILE_ST = "document.st";
	private static final String DOC_FILE_DBPLAYER = "document.dbplayer";

	/**
	 * Intent extra holding the path to open; it must be present, since onCreate calls endsWith on
	 * it directly.
	 */
	public static final String EXTRA_CONTENTS_PATH = "content_root_path";
	public static final String EXTRA_FILE_SEARCH = "file_search";

	private MTopLayout mLayout;
	private Context context = this;
	/**
	 * Folder that content is extracted into and opened from; empty until onCreate sets it in the
	 * archive or folder case, and read by the extraction task.
	 */
	private String contentsPath = "";
	private String contentsPathDir = "";
	/**
	 * Created by the extraction task in onPreExecute and advanced once per entry while unzipping.
	 */
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle)
	{
		// set screen always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(icicle);

		mLayout = new MTopLayout(context);
		mLayout.setOnCloseListener(new OnCloseListener()
		{
			@Override
			public void onClose()
			{
				new AlertDialog.Builder(DBPlayerTest.this)
						.setTitle(R.string.notification)
						.setMessage(R.string.really_quit)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								uninitDB();
								finish();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		});

		Intent intent = getIntent();
		// The result is set to OK with the launching intent before anything else, so the caller
		// sees OK however the activity later finishes.
		setResult(Activity.RESULT_OK, intent);
		String path = intent.getStringExtra(EXTRA_CONTENTS_PATH);
		// Archive case: the content folder is the archive path minus its extension, so
		// /sdcard/book.dbz becomes /sdcard/book.
		if (path.endsWith(".zip") || path.endsWith(".dbz"))
		{
			int lastIndex = path.lastIndexOf(".");
			contentsPath = path.substring(0, lastIndex);
			File file = new File(path);

			// 파일 추출유무 판별.
			File document = new File(contentsPath + "/" + DOC_FILE_ST);
			if (!document.exists())
			{
				document = new File(contentsPath + "/" + DOC_FILE_DBX);
				if (!document.exists())
				{
					document = new File(contentsPath + "/" + DOC_FILE_DBPLAYER);
				}
			}

			// No document file means the archive has not been extracted yet, so the folder is
			// created and extraction starts unless free space is short.
			if (!document.exists())
			{
				new File(contentsPath).mkdir();

				StatFs stat = new StatFs(FileSearchActivity.root);
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				long availableBytes = blockSize * availableBlocks;

				// Free bytes on the volume at FileSearchActivity.root are compared with the
				// archive's size, e.g. 4096-byte blocks times 1000 free blocks gives 4,096,000
				// bytes, so a 5,000,000-byte archive ends the activity.
				if (availableBytes < file.length())
				{
					Toast.makeText(this, "SDcard is out of memory.", Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					new ExtractZipFileTaskInSdcard(file).execute();
				}
			}
			else
			{
				mLayout.openContent(contentsPath);
				setContentView(mLayout);
			}
		}
		else if (path.endsWith(".dbx") || path.endsWith(".st") || path.endsWith(".dbplayer"))
		{
			// A document file opens its parent folder and nothing is extracted.
			File file = new File(path);
			mLayout.openContent(file.getParent());
			setContentView(mLayout);
		}
		else
		{
			// Any other path is taken as a content folder; an other.zip inside it is extracted
			// into that same folder and then deleted by the task, so later launches open the
			// folder directly.
			File document = new File(path, "other.zip");
			contentsPath = path;

			if (document.exists())
			{
				new ExtractZipFileTaskInSdcard(document).execute();
			}
			else
			{
				mLayout.openContent(path);
				setContentView(mLayout);
			}
		}

		// Question results delivered as JSON are only logged here.
		mLayout.setOnQuestionJsonListener(new OnQuestionJsonListener()
		{
			@Override
			public void onQuestionJsonToString(String JSonString)
			{
				Log.e("test", "JSonString = " + JSonString);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is always reported as handled, so the framework's own back handling never
		// runs; other keys go to the superclass.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mLayout != null)
			{
				// если играет видео в полноэкранном режиме закрываем его
				if (VideoManager.isPlayingFullscreenVideo())
				{
					mLayout.stopVideo();
				}
				else
				{
					// Quitting needs confirmation; yes destroys the layout and finishes, no leaves
					// everything as it was.
					new AlertDialog.Builder(this)
							.setTitle(R.string.notification)
							.setMessage(R.string.really_quit)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									uninitDB();
									finish();
								}
							})
							.setNegativeButton(R.string.no, null)
							.show();
				}
			}
			else
			{
				// With the layout already destroyed the same confirmation is still shown before
				// finishing.
				new AlertDialog.Builder(this)
						.setTitle(R.string.notification)
						.setMessage(R.string.really_quit)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								uninitDB();
								finish();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// mLayout is null after uninitDB, so pause and resume are forwarded only while a layout
		// exists.
		if (mLayout != null)
			mLayout.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (mLayout != null)
			mLayout.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Also reached after a confirmed quit; the null check in uninitDB makes this second call
		// do nothing.
		uninitDB();
	}

	/**
	 * Destroys the layout at most once: nulling mLayout makes later calls, the lifecycle forwards
	 * and onPostExecute skip it, and synchronized stops two callers from both seeing it non-null.
	 */
	private synchronized void uninitDB()
	{
		if (mLayout != null)
		{
			mLayout.onDestroy();
			mLayout = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 111 carries a picked image URI, which is decoded, re-encoded as JPEG at
		// quality 100 to a fixed external-storage file, and whose path goes to
		// CoreLib.photoSetFileName.
		if (requestCode == 111 && intent != null && intent.getData() != null)
		{
			Uri photoUri = intent.getData();

			Bitmap photo = null;
			try
			{
				AssetFileDescriptor assetFD = getContentResolver().openAssetFileDescriptor(photoUri, "r");
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

				try
				{
					// Full resolution is tried first; the OutOfMemoryError retry uses sample size
					// 4, a quarter of the width and height, so 4000x3000 decodes as 1000x750 with
					// one sixteenth of the pixels.
					bmpFactoryOptions.inSampleSize = 1;
					photo = BitmapFactory.decodeFileDescriptor(assetFD.getFileDescriptor(), null, bmpFactoryOptions);
				}
				catch (OutOfMemoryError e)
				{
					// retry with a smaller sample size
					try
					{
						Log.e("test", "retry decode Image File in onActivityResult");
						bmpFactoryOptions.inSampleSize = 4;
						photo = BitmapFactory.decodeFileDescriptor(assetFD.getFileDescriptor(), null, bmpFactoryOptions);
					}
					catch (Throwable ex)
					{
						ex.printStackTrace();
						Toast.makeText(getBaseContext(), "Image File need too large memory.", Toast.LENGTH_SHORT).show();
					}
				}
				// The descriptor is closed whether or not a bitmap came back; an exception while
				// opening it leaves photo null.
				assetFD.close();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

			Log.e("test", "in onActivityResult PhotoUri : " + photoUri.toString());
			Log.e("test", "in onActivityResult Path : " + photoUri.getPath());
			Log.e("test", "in onActivityResult Query : " + photoUri.getQuery());

			// Every pick writes to this same file name, so each new photo overwrites the previous
			// one.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/player4uxCameraCapture.jpg");

			try
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// photo stays null when both decodes fail; the NullPointerException this raises is
				// caught below, so no file is written and the user is told.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] bitmapdata = bos.toByteArray();

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bitmapdata);
				fos.close();

				Log.e("test", file.getPath());
				CoreLib.photoSetFileName(file.getPath());
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Image File can't be loaded.", Toast.LENGTH_SHORT).show();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Image File can't be loaded.", Toast.LENGTH_SHORT).show();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Image File can't be loaded.", Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Image File can't be loaded.", Toast.LENGTH_SHORT).show();
			}

		}
		else if (requestCode == MTopLayout.QUESTION_CAMERA)
		{
			// This request reports the question photo path to the core library, or an empty string
			// when the camera produced no file there.
			File question_path = new File(mLayout.getQuestionCameraPath());
			if (question_path.exists())
			{
				CoreLib.setQuestionPhotoPath(question_path.getPath());
			}
			else
			{
				CoreLib.setQuestionPhotoPath("");
			}
			System.out.println("==========================save photo");
		}

		// The superclass is called for every request code after the handling above.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Runs extraction off the UI thread between the progress dialog of onPreExecute and the result
	 * handling of onPostExecute, reporting only Success or Fail; any exception during extraction
	 * becomes Fail.
	 */
	private class ExtractZipFileTaskInSdcard extends AsyncTask<String, Void, String>
	{
		private static final long INTERVAL = 500;
		private File zipFile;
		private long lastCall = 0;
		/**
		 * Entry count of the archive being extracted, reset by each unzipFile call and used as the
		 * progress divisor.
		 */
		private int entryCount = 0;

		public ExtractZipFileTaskInSdcard(File file)
		{
			zipFile = file;
		}

		@Override
		protected String doInBackground(String... params)
		{
			String returnVal;
			try
			{
				createDocumentFileInSdCard(zipFile);
				returnVal = "Success";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				returnVal = "Fail";
			}
			return returnVal;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("UNZIPING");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (mLayout == null) return; // destroyed while extracting: nothing left to show
			progressDialog.dismiss();

			// Any result other than Success shows a toast and closes the activity, leaving what
			// was already extracted in contentsPath.
			if (!result.contentEquals("Success"))
			{
				Toast.makeText(DBPlayerTest.this, "Unziping fail", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				mLayout.openContent(contentsPath);
				setContentView(mLayout);
			}
		}

		private void createDocumentFileInSdCard(File file) throws Exception
		{
			// A standalone other.zip fills progress 0 to 100; otherwise the main archive fills 0
			// to 50 and an other.zip it placed in contentsPath fills 50 to 100. Each other.zip is
			// deleted once extracted.
			if (file.getName().equals("other.zip"))
			{
				unzipFile(file, 0, 100);
				file.delete();
			}
			else
			{
				unzipFile(file, 0, 50);

				File fileOther = new File(contentsPath + "/other.zip");
				if (fileOther.exists())
				{
					unzipFile(fileOther, 50, 50);
					fileOther.delete();
				}
			}
		}

		private void unzipFile(File file, int progressBegin, int progressScope) throws Exception
		{
			// ZipFile is opened only to count entries, then the archive is read again as a stream.
			ZipFile zipFile = new ZipFile(file);
			entryCount = zipFile.size();
			zipFile.close();

			ZipInputStream zin = new ZipInputStream(new FileInputStream(file));

			ZipEntry ze = null;

			int entryIndex = 0;
			int progress = 0;

			try
			{
				while ((ze = zin.getNextEntry()) != null)
				{
					String path = ze.getName();
					entryIndex++;

					// Integer progress, e.g. 200 entries with progressBegin 50 and progressScope
					// 50 give 100 * 50 / 200 + 50 = 75 at entry 100. An empty archive never enters
					// the loop, so a zero entryCount never divides.
					progress = (entryIndex * progressScope / entryCount) + progressBegin;

					// Entries containing a slash get their parent folder created first, since a
					// file entry can come before or without its directory entry.
					if (ze.getName().indexOf("/") != -1)
					{
						File newfile = resolveEntryFile(path);
						File dir = new File(newfile.getParent());

						if (!dir.exists())
						{
							if (!dir.mkdirs())
							{
								// A folder that cannot be created aborts the whole extraction,
								// which the task reports as Fail.
								throw new IOException("Unable to create folder " + dir);
							}
						}
					}

					// A directory entry is created as a directory; any other entry is written as a
					// file inside contentsPath.
					if (!ze.isDirectory())
					{
						FileOutputStream fout = new FileOutputStream(resolveEntryFile(path));

						byte[] buffer = new byte[2048];
						int size = 0;

						BufferedOutputStream out = new BufferedOutputStream(fout);

						try
						{
							// Data is copied in 2048-byte chunks until the stream reports the end
							// of the current entry.
							while ((size = zin.read(buffer)) != -1)
							{
								out.write(buffer, 0, size);
								recordProgressTime(false);
							}

							zin.closeEntry();
						}
						finally
						{
							out.close();
							fout.close();
						}
					}
					else
					{
						File unzip_dir = resolveEntryFile(path);
						if (!unzip_dir.exists())
							unzip_dir.mkdirs();

						zin.closeEntry();
					}

					progressDialog.setProgress(progress);
					recordProgressTime(true);
				}
			}
			finally
			{
				zin.close();
			}
		}

		/**
		 * Resolves an entry name under contentsPath by canonical path and throws IOException when
		 * it lands outside that folder, e.g. ../x or a/../../x, ending extraction as Fail. The
		 * separator in the prefix check keeps a sibling such as /sdcard/book2 from passing for
		 * /sdcard/book.
		 */
		private File resolveEntryFile(String name) throws IOException
		{
			File base = new File(contentsPath).getCanonicalFile();
			File target = new File(contentsPath + "/" + name).getCanonicalFile();
			if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator))
				throw new IOException("Zip entry outside of content folder: " + name);
			return target;
		}

		/**
		 * Moves lastCall to now when forced or when more than INTERVAL, 500 milliseconds, has
		 * passed since the last record.
		 */
		private void recordProgressTime(boolean forceUpdate)
		{
			long current = System.currentTimeMillis();

			if (forceUpdate || current > lastCall + INTERVAL)
				lastCall = current;
		}

		private int getZipEntryCount() throws IOException
		{
			FileInputStream fis = getAssets().openFd(ASSET_FILE).createInputStream();
			int size = fis.available();
			long skipCount = fis.skip(size - 12);
			if (skipCount != (size - 12))
				throw new IOException("file skip fail");
			int low = fis.read();
			if (low == -1)
				throw new IOException("read fail");
			int high = fis.read();
			if (high == -1)
				throw new IOException("read fail");

			return (high << 8) | (low);
		}
	}
}
