/*
 * Talks to the case server in two ways: form posts and Android DownloadManager downloads. Each
 * post method builds a string array of URL, method and name/value pairs, sets requestKind and runs
 * an HttpPostTask, whose reply reaches the error or result listener in onPostExecute. A download
 * is enqueued by FileDownloadTask, which stores its id in downloadId. The receiver registered in
 * the constructor then moves the finished file to destDir, and getDownloadProgress and
 * cancelDownload use the same id. postParams is a shared log template that setCaseId, setCrcFlag
 * and uploadCaseData fill for later posture posts.
 */
package com.mimelio.dxbat;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests run on background tasks, but requestKind and the listeners are static. Each task keeps
 * the requestKind set when it was made and passes it to the listener; onPostExecute resets
 * requestKind to 0.
 */
@SuppressWarnings("deprecation")
class ServerClient {
	static private int requestKind = 0;
	private String[] postParams;
	private String[] rcParams;
	private boolean active = true;
	private DownloadManager.Query downloadQuery;
	private BroadcastReceiver downloadReceiver;
	private Context context;
	private String destDir;
	private static ResultListener resultListener = null;
	private static ErrorListener errorListener = null;
	private static DownloadListener downloadListener = null;
	private static ProgressListener progressListener = null;
	private static long downloadId = 0;
	private String testUrl = "http://10.0.0.192/WebApp1/php/testDroid.php";
	private String forDroidUrl = "http://www.case-server.example/vte/php/forDroid.php?nocache=1";
	private String loginUrl = "http://case-server.example/vte/castLogin.php?nocache=1";
	private String logUrl = "http://case-server.example/vte/php/log.php?nocache=1";
	String caseUrl = "http://case-server.example/vte/php/castGetCase.php?nocache=1";
	private String startCaseUrl = "http://case-server.example/vte/php/castStartCase.php?nocache=1";
	private String versionUrl = "http://case-server.example/vte/php/dxbatAppVer.php?nocache=1";
	private String rcCheckUrl = "https://case-server.example/vte/php/castRcCheck.php?nocache=1";
	private String rcCustomsUrl = "https://case-server.example/vte/php/rcCustoms.php?nocache=1";
	private Posture posture = Posture.SEATED;
	private AuscultationSite orientation = AuscultationSite.ANTERIOR;
	private String fileName = "";
	private String downloadDir = "";

	ServerClient(Context context) {
		this.context = context;
		// This folder and the trailing slash match where FileDownloadTask asks DownloadManager to
		// store files, so the receiver finds each file at downloadDir plus fileName.
		downloadDir = this.context.getExternalFilesDir(null).getPath() + "/";
		useHttps();
		 // Indexes 3, 5, 7 and 9 hold the case ID, session ID, data and crc flag. Other methods
		 // overwrite them in place, so every later log post carries the latest values; each post
		 // sends a copy, so a queued one keeps its own.
		 postParams = new String [] {
		 logUrl, "POST", "case", "caseID", "sid", "sessionID",
		 "data", "", "crc", "0" };
		// checkRc overwrites index 3 with the serial hash and posts this array itself.
		rcParams = new String[] { rcCheckUrl, "POST", "sid", "" };

		downloadQuery = new DownloadManager.Query();
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
						-1);
				// Only the download started last is handled. The file is moved from the app's
				// external files dir to destDir using the current fileName. A second downloadFile
				// before completion changes all three. A file that is not there to move (a failed
				// download) or any failure here goes to the error listener with kind 4.
				if (id == downloadId) {
					// Zeroing the id makes getDownloadProgress return -1 and makes any repeat
					// broadcast for this download be ignored.
					downloadId = 0;
					try {
						if (!DataFiles.moveFile(downloadDir + fileName, destDir + fileName)) {
							throw new IOException(fileName + " not downloaded");
						}
						if (downloadListener != null) {
							downloadListener.onDownloaded(fileName);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						if (errorListener != null) {
							errorListener.onError(ex.getMessage(), 4);
						}
					}
				}
			}
		};
		// The receiver stays registered until unregisterReceiver is called.
		this.context.registerReceiver(downloadReceiver,
	      new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * HttpPostTask casts every connection to HttpsURLConnection, so a plain http URL would make
	 * that cast throw and the task report error. rcCheckUrl and rcCustomsUrl already start with
	 * https and are left out, since replace would turn them into httpss.
	 */
	private void useHttps() {
		forDroidUrl = forDroidUrl.replace("http", "https");
		loginUrl = loginUrl.replace("http", "https");
		logUrl = logUrl.replace("http", "https");
		startCaseUrl = startCaseUrl.replace("http", "https");
		versionUrl = versionUrl.replace("http", "https");
	}

	void checkVersion(String label) {
		// Version code 75 is sent as field c and the label as field b, under kind 8.
		String appVer = Integer.toString(75);
		String[] params = new String[] { versionUrl, "POST", "c", appVer, "b",
				label };
		requestKind = 8;
		new HttpPostTask().execute(params);
	}

	void downloadFile(String url, String dir, String file) {
		fileName = file;
		destDir = dir;
		// The receiver reads fileName and destDir later, so they must be set before the task
		// enqueues the download.
		requestKind = 4;
		new FileDownloadTask(context).execute(url, file);
	}

	void cancelDownload() {
		DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Zeroing downloadId also makes the receiver ignore any completion broadcast for the
		// removed download.
		dm.remove(downloadId);
		downloadId = 0;
	}

	int getDownloadProgress() {
		if (downloadId != 0) {
		    downloadQuery.setFilterById(downloadId);
		    DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		    Cursor cursor = downloadManager.query(downloadQuery);
		    if (cursor.moveToFirst()) {
		    	int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(
		    			DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		    	int size = cursor.getInt(cursor.getColumnIndex(
		    			DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		    	cursor.close();
		        // The percentage is truncated to an integer, e.g. 512 of 2048 bytes gives 25; no
		        // active id, no row or a zero size gives -1.
		        if (size != 0) {
		            return (int)(bytesDownloaded * 100f / size);
		        }
		    } else {
		    	cursor.close();
		    }
		}
		return -1;
	}

	void login(String user, String pwd, String serial, int actPartCount,
			String actCode) {
		// When either the user or the password is empty, nothing is sent and no listener hears
		// back.
		if (user.length() > 0 && pwd.length() > 0) {
			// The act field is fixed at 1 here, while requestCaseAct sends its own act code.
			String[] params = new String[] { loginUrl, "POST", "user", user,
					"pwd", pwd, "bat", serial, "vcse", Integer.toString(actPartCount),
					"act", Integer.toString(1), "ccse", actCode};
			requestKind = 1;
			new HttpPostTask().execute(params);
		}
	}

	void checkRc(String serialHashCode) {
		rcParams[3] = serialHashCode;
		requestKind = 2;
		new HttpPostTask().execute(rcParams);
	}

	void setCrcFlag(boolean crc) {
		if (crc) {
			postParams[9] = "1";
		} else {
			postParams[9] = "0";
		}
	}

	void sendPosture() {
		// Posture and orientation are the ones stored by the last sendPositionRecord; with both
		// ordinals 0 the data field reads 3,0,0,1,1,0.
		postParams[7] = 3 + "," + Integer.toString(posture.ordinal()) + ","
				+ Integer.toString(orientation.ordinal()) + ",1,1,0";
		requestKind = 2;
		new HttpPostTask().execute(postParams.clone());
	}

	void sendPositionRecord(Posture position, AuscultationSite orientation,
			PolarPoint point) {
		// A point at (0, 0) sends nothing and leaves the stored posture unchanged.
		if (point.getX() != 0 || point.getY() != 0) {
			// For example, posture ordinal 1, orientation 0 and point (12, -5) give
			// 6,1,0,1,12,-5,1,0.
			postParams[7] = 6
					+ ","
					+ Integer.toString(position.ordinal())
					+ ","
					+ Integer.toString(orientation.ordinal()) + ",1,"
					+ Integer.toString(point.getX()) + ","
					+ Integer.toString(point.getY()) + ",1,0";
			this.posture = position;
			this.orientation = orientation;
			requestKind = 2;
			new HttpPostTask().execute(postParams.clone());
		}
	}

	void requestCaseAct(String user, String pwd, String caseId, int act) {
		String[] params = new String[] { loginUrl, "POST", "user", user, "pwd",
				pwd, "sid", caseId, "act", Integer.toString(act) };
		// The kind reported to the listener is the act code itself, so callers can tell the
		// actions apart.
		requestKind = act;
		new HttpPostTask().execute(params);
	}

	void setCaseId(String caseId) {
		postParams[3] = caseId;
	}

	void setDownloadListener(DownloadListener listener) {
		downloadListener = listener;
	}

	void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	void uploadCaseData(String sessionId, String caseId, String projectName,
			VitalSigns vitalSigns, float[] settings, String postUrl, String rxUrl) {
		// Settings are sent as rounded hundredths, e.g. 0.456 gives 46; the four blank slots are
		// filled below with either the file pairs or the case pairs.
		String[] params = new String[] {
				startCaseUrl,
		        "POST",
		        "",
		        "",
		        "",
		        "",
		        "rhythm",
		        Integer.toString(vitalSigns.rhythm),
		        "hr",
		        Integer.toString(vitalSigns.heartRate),
		        "br",
		        Integer.toString(vitalSigns.breathRate),
		        "amh",
		        Integer.toString(Math.round(settings[0] * 100)),
		        "amb",
		        Integer.toString(Math.round(settings[1] * 100)),
		        "amr",
		        Integer.toString(Math.round(settings[2] * 100)),
		        "p",
		        postUrl,
		        "r",
		        rxUrl};
		// Without a case ID the post becomes multipart: projectName is the path of the file sent
		// as field file, and sid and the remaining pairs go as form parts. With a case ID it is a
		// plain form post naming sid and case.
		if (caseId == null) {
			params[2] = "file";
			params[3] = projectName;
			params[4] = "sid";
			params[5] = sessionId;
			// The log template is updated here too, so later posture posts carry this case and
			// session.
			postParams[3] = "";
		} else {
			params[2] = "sid";
			params[3] = sessionId;
			params[4] = "case";
			params[5] = caseId;
			postParams[3] = caseId;
		}
		postParams[5] = sessionId;
		requestKind = 9;
		new HttpPostTask().execute(params);
	}

	void unregisterReceiver() {
		context.unregisterReceiver(downloadReceiver);
	}

	public interface ErrorListener {
		void onError(String message, int kind);
	}

	public interface ResultListener {
		void onResult(String result, int kind);
	}

	public interface DownloadListener {
		void onDownloaded(String destFileName);
	}

	public interface ProgressListener {
		void onProgress(int value);
	}

	static private class HttpPostTask extends AsyncTask<String, Void, String> {

		private String boundary =  "*****";
		private String charset = "UTF-8";
		private final int kind = requestKind;

		private void writeFilePart(String fieldName, String fileName, OutputStream os,
				BufferedWriter writer) {
			final int bufferSize = 8192;
			File file = new File(fileName);
			// A missing file adds no part at all; a write failure is printed and the request goes
			// on.
			if (file.exists()) {
				String fileLabel  = file.getName();
				String boundarySig = "--" + boundary + "\r\n";
				String partHead = boundarySig
					    + "Content-Disposition: file; name=\"" + fieldName
					    + "\"; filename=\""
					    + fileLabel
					    + "\"\r\n";
				partHead += "Content-Type: application/octet-stream\r\n";
				partHead += "Content-Transfer-Encoding: binary\r\n\r\n";
				try {
					writer.write(partHead);
					// The text header is flushed before the raw bytes go straight to os, so the
					// bytes land after the header in the stream.
					writer.flush();
					try (FileInputStream stream = new FileInputStream(file)) {
						int actual = 0;
						byte[] buffer = new byte[bufferSize];
						while ((actual = stream.read(buffer)) != -1) {
						    os.write(buffer, 0, actual);
						}
						os.flush();
					}

				    // The CRLF after the bytes ends the part before the next boundary.
				    writer.write("\r\n");
				    writer.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Builds one text part: a boundary line, the disposition and content-type headers, a blank
		 * line, the value and a closing CRLF.
		 */
		private String formFieldPart(String name, String value) {
			String boundarySig = "--" + boundary + "\r\n";
			String head = boundarySig
					+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n";
			head += "Content-Type: text/plain; charset=" + charset + "\r\n\r\n";
			return head + value + "\r\n";
		}

		// params: url, method, then name/value pairs; multipart when params[2] is "file"
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			InputStream is;
			HttpURLConnection connection = null;
			try {
				connection = (HttpsURLConnection) new URL(params[0])
						.openConnection();
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);
				connection.setRequestProperty("Connection", "Close");
				// Without POST no body is written and the connection keeps its default method.
				if (params[1] == "POST") {
					boolean multipart = false;
					if (params.length > 2 && params[2] == "file") {
						multipart = true;
					}
					connection.setRequestMethod("POST");
					if (multipart) {
						connection.setUseCaches(false);
						connection.setRequestProperty("Content-Type",
								"multipart/form-data; boundary=" + boundary);
					}
					connection.setDoInput(true);
					connection.setDoOutput(true);

					OutputStream os = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, charset));
					if (multipart) {
						String content = "";
						// In multipart mode the form fields start at index 4, because indexes 2
						// and 3 name the file part written after them; the closing boundary
						// follows the file.
						for (int i = 4; i < params.length; i += 2) {
							content += formFieldPart(params[i], params[i+1]);
						}
					    writer.write(content);
						writer.flush();
						writeFilePart(params[2], params[3], os, writer);
						writer.write("--" + boundary + "--\r\n\r\n");
					} else {
						Uri.Builder builder = new Uri.Builder();
						// For example, checkVersion's pairs encode as c=75&b= followed by the
						// encoded label.
						for (int i = 2; i < params.length; i += 2) {
							builder.appendQueryParameter(params[i], params[i+1]);
						}
						writer.write(builder.build().getEncodedQuery());
					}

					writer.flush();
					writer.close();
					os.close();
				}
				connection.connect();
				int responseCode = connection.getResponseCode();
				// Status 400 and above reads the error stream, so a server error page still
				// becomes the result text.
				if (responseCode >= 400) {
					is = connection.getErrorStream();
				} else {
					is = connection.getInputStream();
				}
				// a failed read keeps the text received so far
				try {
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					String line;
			        while ((line = rd.readLine()) != null) {
			        	// Lines are joined with no separator, so a multi-line reply arrives as one
			        	// string.
			        	result += line;
			        }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				// onPostExecute treats "error" as a failure and reports it whole, having no colon.
				result = "error";
				ex.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String data) {
			// Any reply containing "error" in any case is a failure. The listener gets only the
			// text between the first and second colon, so "Error: bad user" gives "bad user".
			// Without a colon the whole text is reported.
			String txt = data.trim();
			if (txt.toLowerCase().contains("error")) {
				if (errorListener != null) {
					String[] parts = txt.split(":");
					if (parts.length > 1) {
						errorListener.onError(parts[1].trim(), kind);
					} else {
						errorListener.onError(txt, kind);
					}
				}
			} else {
				if (resultListener != null) {
					resultListener.onResult(txt, kind);
				}
			}
			requestKind = 0;
		}
	}

	private static class FileDownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;
		FileDownloadTask(Context context) {
			this.context = context;
		}
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progressListener != null) {
                progressListener.onProgress(progress[0]);
            }
        }
        @Override
        protected String doInBackground(String... params) {
			// params[0] is the URL and params[1] is the file name under the app's external files
			// dir.
			Uri uri = Uri.parse(params[0]);
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);

			request.setTitle("Case");
			request.setDescription("Downloading Case");

			request.allowScanningByMediaScanner();
			// The notification is hidden, so progress can only be read through
			// getDownloadProgress.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			// Set the local destination for the downloaded file to a path
			// within the application's external files directory
			request.setDestinationInExternalFilesDir(context, null, params[1]);

			// The id goes to the static downloadId, which the receiver, getDownloadProgress and
			// cancelDownload all read; the returned OK is not used.
			downloadId = dm.enqueue(request);
			return "OK";
        }
		@Override
		protected void onPostExecute(String data) {		}
	}
}
