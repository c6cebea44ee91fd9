package com.example.si_aosclient_sys.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * 提示框、加载框和广告框，一个实例同时显示一个
 */
public class DialogHelper {
	private final Context context;
	private Dialog dialog;

	public DialogHelper(Context context) {
		this.context = context;
	}

	/** 提示框：标题、内容和确定按钮 */
	public void showMessage(String title, String message, DialogInterface.OnClickListener listener) {
		dismiss();
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton("确定", listener).create();
		dialog.show();
	}

	/** 确认框：确定和取消 */
	public void showConfirm(String message, String title, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		dismiss();
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton("确定", ok).setNegativeButton("取消", cancel).create();
		dialog.show();
	}

	/** 加载框 */
	public void showLoading() {
		dismiss();
		ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage("请稍候...");
		progress.setCancelable(false);
		dialog = progress;
		dialog.show();
	}

	/** 等待结果时显示的广告图片 */
	public void showAdDialog(Activity activity, InputStream in, String fileType, DisplayMetrics metrics) {
		dismiss();
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		ImageView image = new ImageView(activity);
		image.setImageBitmap(bitmap);
		image.setAdjustViewBounds(true);
		image.setMaxWidth(metrics.widthPixels);
		image.setContentDescription(fileType);
		dialog = new AlertDialog.Builder(activity).setView(image).setCancelable(false).create();
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
