/*
 * Checks a server for a newer version of a fixed package and, if one is found, runs a prompt,
 * download and install flow. checkUpdate reads device and installed-version details, posts them as
 * a form and parses the JSON reply. If the server version is higher, it posts
 * MSG_SHOW_UPDATE_DIALOG to handler. Confirming the prompt runs downloadTask on a new thread,
 * which calls downloadFile to stream the APK to disk and open the system installer. totalSize and
 * downloadedSize are shared with ProgressTimerTask, and all dialogs are shown through handler on
 * the thread that built this object.
 */
package com.plugin.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/*
 * 检查插件版本，有新版本时提示用户下载并安装插件。
 * */
public class AppUpdater {
	public Context context;
	public String url;
	/**
	 * Copied from the ISOPTIONAL and FORCEUPGRADE fields of the server reply in checkUpdate.
	 */
	private String isOptional;
	private String forceUpgrade;
	public String serverVersion;
	public UrlEncodedFormEntity requestEntity;
	public PackageInfo packageInfo;
	public String serverUrl = "https://client.bestpay.com.cn/MEPF_INF2/httppost/";
	public static String path = "/sdcard/bestpayplugin/";
	public ProgressDialog progressDialog;
	public static final int MSG_SHOW_UPDATE_DIALOG = 1;
	public static final int MSG_SHOW_PROGRESS = 2;
	public static final int MSG_DISMISS_PROGRESS = 3;
	public static final int MSG_SHOW_NETWORK_ERROR = 4;
	public String currentVersion, phoneNumber;
	public String imei;
	public String imsi;
	public String model;
	public String brand;
	public String release;
	/**
	 * totalSize holds the response Content-Length, which is negative when the server omits it.
	 * downloadedSize is the running byte count. The download thread writes both and the progress
	 * timer reads them.
	 */
	public int totalSize = 0;
	public int downloadedSize = 0;
	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("版本更新");
		builder.setMessage("发现新版本，是否要更新？");
		builder.setPositiveButton("确定",new DownloadConfirmListener(this));
		builder.setNegativeButton("取消",new CancelListener(this));
		builder.show();
		
	}
	/**
	 * The dialog maximum is read from totalSize, so this must run after downloadFile has set it.
	 * The timer first fires 200 ms after the dialog appears, then every 200 ms.
	 */
	public void showProgressDialog(){
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("下载进度");
		progressDialog.setMax(totalSize);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		Timer timer = new Timer();
		timer.schedule(new ProgressTimerTask(this, timer),200, 200);
	}
	/**
	 * The Handler binds to the looper of the thread that constructs this AppUpdater, so messages
	 * sent from worker threads run there.
	 */
	Handler handler = new UpdateHandler(this);
	

	public AppUpdater(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 下载保存文件
	 * @param urlStr
	 * @param path
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public File downloadFile(String urlStr, String path, String fileName,Handler handler)
			throws ClientProtocolException, IOException {
		// Returns null when the status is not 200, because file is only assigned inside that
		// branch. IO errors propagate to the caller after the finally block.
		FileOutputStream os = null;
		InputStream is = null;
		File file = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client
				.execute(new HttpGet(urlStr));
			totalSize = (int) response.getEntity().getContentLength();
        	Log.d("geek","totalSize"+totalSize);
			// Any other status writes nothing and posts no message.
			if (response.getStatusLine().getStatusCode() == 200) { // Status OK
				// Posted only after totalSize is assigned, so the progress dialog gets the real
				// maximum.
				handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				is = response.getEntity().getContent();
				
				// 如果目录不存在，则新建目录
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// 生成文件
				file = new File(path, fileName);
				// FileOutputStream(file) truncates an existing file, so an earlier download is
				// overwritten.
				if (!file.exists())
					file.createNewFile();
				// 创建字节流
				os = new FileOutputStream(file);
				byte buf[] = new byte[1024];
				// read returns up to 1024 bytes per call and -1 at end of stream. downloadedSize
				// grows by exactly the bytes written.
				while(true){
					int bytesRead = is.read(buf);
		            if (bytesRead == -1) {
		                break;
		            }else {
		                os.write(buf, 0, bytesRead);
		                downloadedSize += bytesRead;
		            }
				}
				
				installApk(file,context);
				Log.d("geek","复制完成:"+path+":"+fileName);
			}

		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
			client.getConnectionManager().shutdown();
		}
		Log.d("geek","复制完成");
		return file;

	}

	/**
	 * Always returns true. The outcome is reported only through handler messages: update prompt,
	 * network-error toast, or nothing.
	 */
	public boolean checkUpdate(Context context) {
		collectDeviceInfo(context);
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		// Registers https on port 443 with the browser-compatible verifier and http on port 80,
		// then builds the client on a single-connection manager. httpClient2 only supplies default
		// parameters.
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		DefaultHttpClient httpClient2 = new DefaultHttpClient();
		SingleClientConnManager mgr = new SingleClientConnManager(httpClient2
				.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpClient2
				.getParams());
		// Set verifier
		HttpsURLConnection
				.setDefaultHostnameVerifier(hostnameVerifier);
		// Set the request body here:
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "clientupdateAndApplist"));
		params.add(new BasicNameValuePair("CHANNELID", "000000"));
		params.add(new BasicNameValuePair("TYPE", "08"));
		params.add(new BasicNameValuePair("IMSI", "460001234567890"));
		params.add(new BasicNameValuePair("CURRENTVERSION", currentVersion));
		params.add(new BasicNameValuePair("SYSTEM", "android"));
		params.add(new BasicNameValuePair("SYSVERSION",release));
		params.add(new BasicNameValuePair("PHONE", model));
		params.add(new BasicNameValuePair("PRODUCTNO", ""));
		params.add(new BasicNameValuePair("WIDGETVER", ""));
		params.add(new BasicNameValuePair("MAXRECORD", ""));
		params.add(new BasicNameValuePair("STARTRECORD", ""));
		params.add(new BasicNameValuePair("LOCATION", ""));

		try {
			// If encoding fails, requestEntity keeps its previous value, which is null on the
			// first call.
			requestEntity = new UrlEncodedFormEntity(params, "UTF-8");
			Log.d("geek", "" + params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		

		
		HttpPost post = new HttpPost(serverUrl);
		post.setEntity(requestEntity);

		try {
			// 执行
			HttpResponse response = httpClient
					.execute(post);

			if(response.getStatusLine().getStatusCode() == 200){
				String responseJson = EntityUtils.toString(
						response.getEntity()).replace("returns:", "");
				Log.d("geek", "returns:"+responseJson);
				JSONObject jsonObject = new JSONObject(responseJson);
				Log.d("cc",jsonObject.toString());
				// The else at the end of this block pairs with this ERRORCODE test, not with the
				// status check. Any other code shows the network-error toast, while a non-200
				// status posts nothing.
				if("000000".equals(jsonObject.getString("ERRORCODE"))){
				// A reply missing URL or VERSION ends the check silently with no update.
				if(jsonObject.isNull("URL") || jsonObject.isNull("VERSION")){
				}else{
					isOptional = jsonObject.getString("ISOPTIONAL");
					Log.d("cc", "isoptional:"+isOptional);
					forceUpgrade = jsonObject.getString("FORCEUPGRADE");
					Log.d("cc", "forceupgrade:"+forceUpgrade);
					url = jsonObject.getString("URL");
					serverVersion = jsonObject.getString("VERSION");
					Log.d("geek","url:"+url+"serverVersion:"+serverVersion);
					// Example: if the package is not installed, currentVersion is "0.0.0", so any
					// server version such as "1.0" compares higher and the prompt appears.
					if( compareVersion(serverVersion, currentVersion) > 0){
						handler.sendEmptyMessage(MSG_SHOW_UPDATE_DIALOG); //显示升级对话框
					}
				}
			}else{
				handler.sendEmptyMessage(MSG_SHOW_NETWORK_ERROR);
			}
			}
		} catch (Exception e) {

			Log.d("geek",e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return true;
	}

	/**
	 * Fills model, brand, release and currentVersion. imei, imsi and phoneNumber are never
	 * assigned here, so the log line shows whatever those fields already hold.
	 */
	public void collectDeviceInfo(Context context){
		// 获取手机型号
        model = android.os.Build.MODEL;
        //获取手机品牌
        brand = android.os.Build.BRAND;
        Log.i("geek", "手机IMEI号：" + imei +"手机IESI号："+ imsi + "手机型号：" + model+"手机品牌："+brand+"手机号码"+ phoneNumber);
        
        release = android.os.Build.VERSION.RELEASE;
        Log.d("geek","release:"+release);
		try{
			// Looks up a fixed package name. If it is missing, the exception path sets
			// currentVersion to "0.0.0".
			packageInfo = context.getPackageManager().getPackageInfo("com.chinatelecom.bestpayplugin", 0);
        Log.d("geek",packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        currentVersion = packageInfo.versionName;
        Log.d("geek", "clientVersion:"+currentVersion);
		}catch(Exception e){
			e.printStackTrace();
			currentVersion = "0.0.0";
		}
	}
	
	/**
	 * 逐段比较版本号，数字段按数值比较，如 1.10.0 比 1.9.0 新
	 */
	static int compareVersion(String a, String b) {
		// Missing trailing segments count as "0", so "1.2" equals "1.2.0": at i=2, p and q are
		// both "0", giving 0.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Only the sign of d matters. Segments that are not all digits compare as strings, so
			// "0b" ranks above "0a".
			int d = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * Opens the file URI with the APK MIME type so the system installer handles it.
	 */
	public static void installApk(File f,Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        context.startActivity(intent);
		
	}
	/**
	 * A shared Runnable: each confirm tap starts a new thread running the same task.
	 */
	Runnable downloadTask = new DownloadTask(this);
}
