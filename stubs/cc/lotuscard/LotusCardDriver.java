// Stand-in for the identity card reader driver: a plain replacement. It reads the card's record
// through ILotusCallBack in READ BINARY chunks (buf[0] = length, the bytes after it; the reply
// comes back the same way) and takes it as plain text: name (30 bytes UTF-16LE), ID number
// (36 bytes UTF-16LE), then a JPEG photo. It opens no connection to the server address it is
// given: there is no decoding server here.
package cc.lotuscard;

import android.content.Context;

import java.io.ByteArrayOutputStream;

public class LotusCardDriver {
	public static ILotusCallBack m_lotusCallBack;
	static final int CHUNK = 100, NO_CARD = 1, SHORT_RECORD = 2;
	private int errorCode;

	public long OpenDevice(String name, int vid, int pid, int usb, int wait, boolean callback) {
		return 1;
	}

	public boolean GetTwoIdInfoByMcuServer(Context context, Object device, long handle, String server,
			int port, String password, TwoIdInfoParam info, int timeout, int a, int b, boolean c) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		byte[] buf = new byte[128];
		while (true) {
			int offset = record.size();
			buf[0] = 5;
			buf[1] = 0x00;
			buf[2] = (byte) 0xB0;
			buf[3] = (byte) (offset >> 8);
			buf[4] = (byte) offset;
			buf[5] = CHUNK;
			if (m_lotusCallBack == null || !m_lotusCallBack.callBackExtendIdDeviceProcess(device, buf)) {
				errorCode = NO_CARD;
				return false;
			}
			record.write(buf, 1, buf[0]);
			if (buf[0] < CHUNK || offset > 0xffff)
				break;
		}
		byte[] data = record.toByteArray();
		if (data.length < 66) {
			errorCode = SHORT_RECORD;
			return false;
		}
		System.arraycopy(data, 0, info.arrTwoIdName, 0, 30);
		System.arraycopy(data, 30, info.arrTwoIdNo, 0, 36);
		info.arrTwoIdPhotoJpeg = new byte[data.length - 66];
		System.arraycopy(data, 66, info.arrTwoIdPhotoJpeg, 0, data.length - 66);
		info.unTwoIdPhotoJpegLength = data.length - 66;
		errorCode = 0;
		return true;
	}

	public boolean WlDecodeByServer(long handle, String server, TwoIdInfoParam info) {
		return false;
	}

	public int GetTwoIdErrorCode(long handle) {
		return errorCode;
	}

	public String GetIdErrorInfo(int code) {
		return code == NO_CARD ? "card not answering" : code == SHORT_RECORD ? "record too short" : "ok";
	}
}
