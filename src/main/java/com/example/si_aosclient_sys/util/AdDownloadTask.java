package com.example.si_aosclient_sys.util;

import android.os.AsyncTask;
import android.os.Environment;

import com.example.si_aosclient_sys.net.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * 下载广告素材到广告目录
 */
public class AdDownloadTask extends AsyncTask<String, Void, Boolean> {
	public static final String AD_URL = "https://insurance-client.example/ad/";
	private final String fileName;

	public AdDownloadTask(String fileName) {
		this.fileName = fileName;
	}

	public static File adDir() {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/examplead/");
	}

	public static String[] listCachedFiles() {
		return adDir().list();
	}

	public static void clearCache() {
		File[] files = adDir().listFiles();
		if (files != null)
			for (File file : files)
				DataLoader.deleteFile(file);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			String url = ApiClient.getInstance(EApplication.getInstance()).resolve(AD_URL + fileName);
			byte[] data = ApiClient.readAll(new URL(url).openStream());
			File dir = adDir();
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
