/*
 * Checks a remote endpoint for a newer build of the running package and, if one is found, offers
 * to download and install it. check starts a background thread that loads a properties response
 * and posts a result code to handler, which shows toasts or a non-cancelable dialog. Accepting the
 * dialog starts a second thread that writes the package to the public Downloads folder, compares
 * its signatures with the installed app's, and posts success or failure back. On success,
 * installApk checks the signatures again and then launches the installer.
 */
package com.landavan.oais.jybm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

/**
 * APP更新，使用说明 在清单文件Manifest.xml中添加权限： <br/>
 * android.permission.INTERNET<br/>
 * android.permission.WRITE_EXTERNAL_STORAGE
 * 
 * */
public class AppUpdater {
	private static AppUpdater mAppUpdater;
	private static Context mContext;

	// 手动检查时更新提示
	private boolean showPrompt = false;
	// 更新检查的服务端点，末尾拼接appPackageName
	public String updateUrl = "http://203.0.113.6:88/appws/app-update?appPackageName=";

	/** 配置文件key：应用名称 - appName */
	public static final String CONFIG_KEY_APP_NAME = "appName";
	/** 配置文件key：版本名称 - versionName */
	public static final String CONFIG_KEY_VERSION_NAME = "versionName";
	/** 配置文件key：版本号 - versionCode */
	public static final String CONFIG_KEY_VERSION_CODE = "versionCode";
	/** 配置文件key：发布时间 - releaseTime */
	public static final String CONFIG_KEY_RELEASE_TIME = "releaseTime";
	/** 配置文件key：下载路径 - appUrl */
	public static final String CONFIG_KEY_APP_URL = "appUrl";
	/** 配置文件key：应用描述 - description */
	public static final String CONFIG_KEY_DESCRIPTION = "description";

	/**
	 * Message codes that the worker threads post to handler and that handleMessage switches on.
	 */
	public static final int CHECK_UPDATE_FAIL = 0;
	public static final int HAVE_UPDATE = 1;
	public static final int NO_UPDATE = 2;
	public static final int APP_FILE_DOWNLOAD_SUCCESS = 3;
	public static final int APP_FILE_DOWNLOAD_FAIL = 4;

	/**
	 * Placed between the version name and the description in the update dialog text.
	 */
	public static final String BOUNDARY = "\n--------------------------------\n";

	public static AppUpdater getInstance(Context context) {
		if (mAppUpdater == null) {
			mAppUpdater = new AppUpdater();
		}
		// Overwritten on every call, even when the instance already exists, so later dialogs,
		// toasts and package lookups use the newest context.
		AppUpdater.mContext = context;
		return mAppUpdater;
	}

	public void check() {
		check(true);
	}
	public void check(boolean showPrompt) {
		// Stored on the shared instance and read when the message arrives, so a later call also
		// changes whether toasts appear for an earlier check still running.
		this.showPrompt = showPrompt;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Properties prop = new Properties();
					// The package name is appended directly to updateUrl, so updateUrl must end
					// with the query parameter.
					InputStream in = new URL(updateUrl + mContext.getPackageName())
							.openStream();
					try {
						prop.load(in);
					} finally {
						in.close();
					}
					Log.d("AppUpdater.check", prop.toString());
					// A missing versionCode defaults to 0, so with a positive installed code it
					// reads as no update; a non-numeric value throws and is reported as a failed
					// check.
					int newVersion = Integer.valueOf(prop.getProperty(CONFIG_KEY_VERSION_CODE, "0"));
					int currentVersion = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0).versionCode;

					// Only a strictly greater server code counts as an update, so equal codes are
					// reported as up to date. For example, server 12 against installed 11 posts
					// HAVE_UPDATE.
					if (newVersion > currentVersion) {
						handler.obtainMessage(HAVE_UPDATE, prop).sendToTarget();
					} else {
						handler.obtainMessage(NO_UPDATE, prop).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(CHECK_UPDATE_FAIL).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that created the shared instance, which must be the UI thread for the dialogs and toasts.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_UPDATE_FAIL:
				// Status toasts appear only when showPrompt is true; the no-argument check sets it
				// to true.
				if (showPrompt) {
					showToast("检查失败！");
				}
				break;
			case HAVE_UPDATE:
				final Properties prop = (Properties) msg.obj;
				StringBuilder updateNote = new StringBuilder(prop.getProperty(
						CONFIG_KEY_VERSION_NAME, "")).append(BOUNDARY).append(
						prop.getProperty(CONFIG_KEY_DESCRIPTION, ""));

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("发现新版本!");
				builder.setMessage(updateNote);
				builder.setPositiveButton("立即升级",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								downloadAppFile(prop
										.getProperty(CONFIG_KEY_APP_URL, ""));
							}
						});
				builder.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if (mContext instanceof Activity) {
									((Activity) mContext).finish();
								}
							}
						});
				// Not cancelable, so the user must choose a button; declining finishes the host
				// when it is an Activity.
				builder.setCancelable(false);
				builder.show();
				break;
			case NO_UPDATE:
				if (showPrompt) {
					showToast("当前为最新版！");
				}
				break;
			case APP_FILE_DOWNLOAD_SUCCESS:
				final File appFile = (File) msg.obj;
				AppUpdater.this.installApk(appFile);
				break;
			case APP_FILE_DOWNLOAD_FAIL:
				if (showPrompt) {
					showToast("安装包下载失败！");
				}
				break;
			}
		}
	};

	private void downloadAppFile(final String appUrl) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				FileOutputStream fileOutput = null;
				InputStream inputStream = null;
				try {
					inputStream = new URL(appUrl).openStream();
					// The file name depends only on the package, so each download overwrites the
					// previous one.
					File appFile = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
							mContext.getPackageName() + ".apk");
					// 判断文件是否存在
					if (!appFile.exists()) {
						appFile.createNewFile();
					}
					fileOutput = new FileOutputStream(appFile);
					byte[] buffer = new byte[1024];
					int readsize = 0;
					while ((readsize = inputStream.read(buffer)) != -1) {
						fileOutput.write(buffer, 0, readsize);
					}
					fileOutput.flush();
					// A file whose package name or signer set differs from the installed app is
					// deleted and reported as a download failure.
					if (!isSignedAsInstalledApp(appFile)) {
						Log.d("AppUpdater.downloadAppFile",
								"signature mismatch: " + appFile.toString());
						appFile.delete();
						handler.obtainMessage(APP_FILE_DOWNLOAD_FAIL)
								.sendToTarget();
						return;
					}
					handler.obtainMessage(APP_FILE_DOWNLOAD_SUCCESS, appFile)
							.sendToTarget();
					Log.d("AppUpdater.downloadAppFile", appFile.toString());
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(APP_FILE_DOWNLOAD_FAIL)
							.sendToTarget();
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (fileOutput != null) {
							fileOutput.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Returns true only if the archive parses, declares the running app's package name, and its
	 * signature set equals the installed set; comparing HashSets ignores order and duplicates. Any
	 * exception yields false.
	 */
	private boolean isSignedAsInstalledApp(File appFile) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					appFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| !mContext.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(File appFile) {
		// Checks the file again at install time; on a mismatch it posts a download failure instead
		// of launching the installer.
		if (!isSignedAsInstalledApp(appFile)) {
			handler.obtainMessage(APP_FILE_DOWNLOAD_FAIL).sendToTarget();
			return;
		}
		Intent it = new Intent(Intent.ACTION_VIEW);
		// Pairs a file URI with the MIME type looked up for the apk extension, so the system
		// installer handles the view intent.
		it.setDataAndType(Uri.fromFile(appFile), MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension("apk"));
		mContext.startActivity(it);
	}

	/**
	 * Null is shown as an empty string; any other object is shown through its toString.
	 */
	private void showToast(Object obj) {
		Toast.makeText(mContext,
				obj == null ? "" : obj.toString(), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Requests updateUrl with no package name appended and joins the lines without separators;
	 * after a bad URL or an I/O error it returns whatever text was read before the error.
	 */
	private String getUpdateConfig() {
		StringBuffer configBuf = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new URL(updateUrl)
					.openStream(), "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				configBuf.append(line);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return configBuf.toString();
	}
}
