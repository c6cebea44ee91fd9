/*
 * Reads a name, an ID number and a photo from an NFC-B card through LotusCardDriver and returns
 * them to the calling activity. onCreate checks the adapter, builds the hint pager and the
 * foreground-dispatch settings, and registers this activity as the driver's static callback.
 * onResume turns on foreground dispatch, so a discovered tag reaches onNewIntent, which connects
 * it as NfcB and starts a worker thread that asks the driver for the card data.
 * callBackExtendIdDeviceProcess, the driver callback, sends the command bytes it is given over an
 * NfcB and writes the reply back into the same buffer. The results land in name, idNum and photo,
 * are shown via runOnUiThread, and back returns them.
 */
package com.example.si_aosclient_sys.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.lotuscard.ILotusCallBack;
import cc.lotuscard.LotusCardDriver;
import cc.lotuscard.TwoIdInfoParam;

import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.util.ImageUtil;
import com.example.si_aosclient_sys.util.PreferenceHelper;
import com.tandong.sa.activity.SmartActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取NFC(身份证)
 */
public class ReadNFCActivity extends AbstractActivity implements ILotusCallBack  {
	/**
	 * Scratch string for each decoded field before it is copied to name or idNum.
	 */
	private String tempText;
	private TextView nameView,idNumView;
	private ImageView photoView,hintImage1,hintImage2;
	private RelativeLayout hintLayout;
	private CheckBox hintCheckBox;
	private ViewPager hintPager;
	private List<View> hintViews;
	private PreferenceHelper prefs;

	/**
	 * Written by the read thread and read by back(); name, idNum and photo stay null until a read
	 * succeeds.
	 */
	private String name,idNum;
	private Bitmap photo;

	private Tag tag;
	private NfcB nfcB;
	private TwoIdInfoParam idInfo;
	private LotusCardDriver cardDriver;
	/**
	 * -1 means no device handle, and OpenDevice runs on the next tag only in that case. A read
	 * that returns card info resets it to -1 in its finally block, so the following tag opens a
	 * new handle; a failed read keeps the handle.
	 */
	private long cardHandle = -1;
	/**
	 * Holds the driver's last error code and is set only when GetTwoIdInfoByMcuServer fails.
	 */
	private int errorCode = 0;
	/**
	 * readReady lets only one read run at a time; it is set again when the read ends.
	 */
	private boolean readReady = true, infoReady = false, decodeOk = false;

	private NfcAdapter nfcAdapter;
	private IntentFilter[] intentFilters;
	private PendingIntent pendingIntent;
	private String[][] techLists;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readnfc);
		
		// A missing adapter or NFC switched off only shows a hint: the screen still opens, and
		// onResume skips foreground dispatch when the adapter is null.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);  
		if (nfcAdapter == null) {
			showHint("此设备不支持NFC");
		}else if (!nfcAdapter.isEnabled()) {
			showHint("请打开NFC");
		}
		
		prefs = PreferenceHelper.getInstance(this);
		
		nameView=(TextView)findViewById(R.id.nfc_name);
		idNumView=(TextView)findViewById(R.id.nfc_idnum);
		photoView=(ImageView)findViewById(R.id.nfc_img);	
		
		hintLayout = (RelativeLayout) findViewById(R.id.nfc_hint);
		hintCheckBox = (CheckBox) findViewById(R.id.nfc_hint_flag);
		hintPager = (ViewPager) findViewById(R.id.nfc_hint_viewPager);
		hintImage1 = (ImageView) findViewById(R.id.nfc_hint_viewpager_img1);
		hintImage2 = (ImageView) findViewById(R.id.nfc_hint_viewpager_img2);
		initHintPages();
		// closeUseHint sets nfcFlag when its checkbox is ticked, so the hint stays hidden on later
		// visits.
		if(prefs.getBoolean("nfcFlag")){
			hintLayout.setVisibility(View.GONE);
		}
		
		//nfc
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter filter = new IntentFilter("android.nfc.action.TECH_DISCOVERED");
        filter.addCategory("*/*");
		intentFilters = new IntentFilter[] { filter };
		// Each inner array is one alternative, so a tag with any one of these four techs is
		// dispatched here. onNewIntent then goes on only when NfcB.get finds NfcB.
		techLists = new String[][] { new String[] { MifareClassic.class.getName() },
				new String[] { NfcB.class.getName() }, new String[] { IsoDep.class.getName() },
				new String[] { NfcA.class.getName() } };
		
		cardDriver = new LotusCardDriver();
		// The driver callback is held in a static field, so the newest instance replaces any
		// earlier one; onDestroy clears it.
		LotusCardDriver.m_lotusCallBack = this;
	}
	
	private void initHintPages() {
		LayoutInflater inflater = getLayoutInflater();
		inflater = LayoutInflater.from(ReadNFCActivity.this);
		View hint1 = inflater.inflate(R.layout.layout_nfc_hint1, null);
		View hint2 = inflater.inflate(R.layout.layout_nfc_hint2, null);
		hintViews = new ArrayList<View>();
		hintViews.add(hint1);
		hintViews.add(hint2);
		hintPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return hintViews.size();
			}

			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(hintViews.get(position));
				return hintViews.get(position);
			}

		});
		
		hintPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// Page 0 shows viewpager1 and then viewpager2 in the two images, and page 1 swaps
				// them, so the pair follows the selected page.
				if (position == 0) {
					hintImage1
							.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.viewpager1));
					hintImage2
							.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.viewpager2));
				} else {
					hintImage1
							.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.viewpager2));
					hintImage2
							.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.viewpager1));
				}
			}

		});
	}
	
	/**
	 * Returns false at the first non-zero byte and true otherwise, and an empty array also gives
	 * true. For example, {0,0,0} gives true and {0,7} gives false.
	 */
	public static boolean isAllZero(byte[] data) {
		boolean i = false;
		for (int k = 0; k < data.length; k++    ) {
			if (data[k] != 0)
			return i;
		}
		return !i;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())){
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			nfcB = NfcB.get(tag);
			
			if (nfcB != null) {
				try {
					nfcB.connect();
					if(nfcB.isConnected())	showToast("nfc链接成功");
				} catch (IOException e) {
					e.printStackTrace();
					// A failed connect ends the attempt and leaves readReady unchanged.
					return;
				}
				if (nfcB.isConnected()){
					idInfo = new TwoIdInfoParam();
					if (cardHandle == -1) {
						cardHandle = cardDriver.OpenDevice("", 0, 0, 0, 10, true);
					}
					// While a read is running, the new tag is connected but no second thread
					// starts.
					if (readReady) {
						readReady = false;
						// The read talks to the card and the decoding server, so it runs on its own
						// thread; the views are set through runOnUiThread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Blocks in the driver on this worker thread, and infoReady
								// records whether card info came back.
								infoReady = cardDriver.GetTwoIdInfoByMcuServer(ReadNFCActivity.this, nfcB, cardHandle,
										"203.0.113.30", 99999,"123456", idInfo, 400000, 0, 10, false);
								
								if (!infoReady) {
									// On failure readReady is restored at once so the next tag can
									// retry, and the driver's error code and text are logged.
									readReady = true;
									errorCode = cardDriver.GetTwoIdErrorCode(cardHandle);
									SmartActivity.a("Call GetTwoIdInfoByMcuServer Error! ErrorCode:" + errorCode);
									SmartActivity.a("ErrorInfo:" + cardDriver.GetIdErrorInfo(errorCode));
								} else {
									SmartActivity.a("Call GetTwoIdInfoByMcuServer Ok!");

									// A zero photo length triggers a WlDecodeByServer call with
									// the same handle and idInfo. Its result is only logged, and
									// the length is checked again before the photo is decoded.
									if (idInfo.unTwoIdPhotoJpegLength == 0) {
										decodeOk = cardDriver.WlDecodeByServer(cardHandle, "203.0.113.30",idInfo);
										if (!decodeOk) {
											SmartActivity.a("Call WlDecodeByServer Error! ");
										} else {
											SmartActivity.a("Call WlDecodeByServer Ok!");
										}
									}
									
									if (true == infoReady) {
										try {
											// The name is the first 30 bytes of arrTwoIdName read
											// as UTF-16LE, which is 15 characters, and the number
											// is the first 36 bytes of arrTwoIdNo, 18 characters,
											// each trimmed. An empty name returns early, but the
											// finally block still runs, so readReady and
											// cardHandle are reset.
											tempText = new String(idInfo.arrTwoIdName, 0, 30, "UTF-16LE").trim();
											if(tempText.equals("")){
												SmartActivity.a("数据为空");
												return;
											}
											name=tempText;
											SmartActivity.a("姓名:" + tempText);
											tempText = new String(idInfo.arrTwoIdNo, 0, 36, "UTF-16LE").trim();
											idNum=tempText;
											SmartActivity.a("身份证号码:" + tempText);
											
											// Views may only be set on the UI thread, so the
											// update is posted there and reads name and idNum when
											// it runs.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													nameView.setText("姓名："+name);
													idNumView.setText("身份证号："+idNum);
												}
											});
										
											if (idInfo.unTwoIdPhotoJpegLength > 0) {
												// Decodes the JPEG on the worker thread from the
												// first unTwoIdPhotoJpegLength bytes, then posts the
												// bitmap to photoView.
												photo=BitmapFactory.decodeByteArray(idInfo.arrTwoIdPhotoJpeg, 0, idInfo.unTwoIdPhotoJpegLength);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														photoView.setImageBitmap(photo);
													}
												});
												
											}
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} finally {
											readReady = true;
											cardHandle = -1;
										}
									} else {
										SmartActivity.a("GetTwoIdInfoByMcuServer执行失败");
									}
								}
							}
						}).start();
					}
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Foreground dispatch gives this screen first claim on tags that match intentFilters and
		// techLists while it is in front.
		if (nfcAdapter!=null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters,
					techLists);
		}
	}
	
	@Override
	public boolean callBackReadWriteProcess(long handle, boolean isReaded, byte[] buffer) {
		// Returns false without using its arguments.
		return false;
	}

	@Override
	public boolean callBackExtendIdDeviceProcess(Object deviceObj, byte[] buf) {
		// deviceObj is cast to NfcB, so the driver must pass an NfcB. buf[0] is the command
		// length, read as a signed byte, and the command bytes follow it.
		final NfcB deviceNfc = (NfcB) deviceObj;
		boolean result = false;
		if (null != deviceNfc) {
			byte[] byteData = new byte[buf[0]];
			System.arraycopy(buf, 1, byteData, 0, buf[0]);
			try {
				byte[] response = deviceNfc.transceive(byteData);
				// An all-zero reply counts as a failed exchange: it shows a toast, returns false
				// and leaves buf unchanged.
				if(isAllZero(response)){
					showToast("读取卡片数据全部为0");
				}else{
					// The reply goes back into buf in the same length-prefixed form with length
					// response.length - 1, copied from the start of the reply. For example, a
					// 10-byte reply gives buf[0] = 9 and reply bytes 0 to 8 in buf[1] to buf[9],
					// so its last byte is not copied.
					buf[0] = (byte) (response.length - 1);
					System.arraycopy(response, 0, buf, 1, buf[0]);
					result = true;
				}
			} catch (IOException e) {
				// An IOException from transceive shows its message in a toast, and the method
				// returns false.
				e.printStackTrace();
				showToast(e.getMessage());
			}
		}
		return result;
	}

	public void back(View v) {
		// Fields not yet read are put as null. The photo is added only when one was decoded, after
		// passing through ImageUtil.compress with 100, and the caller receives result code 1002.
		Intent intent = new Intent();
		intent.putExtra("name", name);
		intent.putExtra("idnum", idNum);
		if(photo!=null){
			intent.putExtra("img", ImageUtil.compress(photo, 100));	
		}
		setResult(1002,intent);
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static callback only if it still points here, so a newer instance's
		// registration survives this one's destroy.
		if (LotusCardDriver.m_lotusCallBack == this)
			LotusCardDriver.m_lotusCallBack = null;
		super.onDestroy();
	}

	public void closeUseHint(View v) {
		// The hint is hidden either way; the choice is stored only when the checkbox is ticked.
		if(hintCheckBox.isChecked()){
			prefs.putBoolean("nfcFlag", true);
		}
		hintLayout.setVisibility(View.GONE);
	}
	
}
