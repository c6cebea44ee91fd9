package com.example.si_aosclient_sys.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片编码、身份信息校验和每日不一致次数记录
 */
public class ImageUtil {
	private static final String DIFFER_RECORD = "differ_record";
	private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String ID_CHECK = "10X98765432";

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** 每日不一致次数记录(JSON: differ, date) */
	public static void saveDailyRecord(String json) {
		PreferenceHelper.getInstance(EApplication.getInstance()).putString(DIFFER_RECORD, json);
	}

	public static String loadDailyRecord() {
		return PreferenceHelper.getInstance(EApplication.getInstance()).getString(DIFFER_RECORD);
	}

	public static boolean isValidMobile(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/** 姓名只允许汉字、字母和间隔号 */
	public static boolean hasSpecialChars(String name) {
		return !name.matches("[\\u4e00-\\u9fa5A-Za-z·•]+");
	}

	public static boolean isIdnumFormatValid(String idnum) {
		return idnum.matches("\\d{17}[\\dX]");
	}

	/** 校验码(ISO 7064 MOD 11-2) */
	public static boolean isIdnumValid(String idnum) {
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (idnum.charAt(i) - '0') * ID_WEIGHTS[i];
		return Character.toUpperCase(idnum.charAt(17)) == ID_CHECK.charAt(sum % 11);
	}

	/** 预览帧(NV21, 640x480)转为JPEG */
	public static byte[] toImage(byte[] nv21) {
		if (nv21 == null)
			return null;
		int w = 640, h = 480;
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int vu = w * h + (y >> 1) * w + (x & ~1);
				float c = 1.164f * Math.max((nv21[y * w + x] & 0xff) - 16, 0);
				int v = (nv21[vu] & 0xff) - 128, u = (nv21[vu + 1] & 0xff) - 128;
				argb[y * w + x] = Color.rgb(clamp(c + 1.596f * v), clamp(c - 0.813f * v - 0.391f * u),
						clamp(c + 2.018f * u));
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	private static int clamp(float value) {
		return Math.min(255, Math.max(0, (int) value));
	}

	public static String encode(byte[] data) {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static Bitmap decodeBitmap(String base64) {
		if (base64 == null || base64.length() == 0)
			return null;
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static String compress(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return encode(out.toByteArray());
	}

	public static String compress(Bitmap bitmap) {
		return compress(bitmap, 80);
	}

	public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
