// Stand-in for the card reader driver's identity card record.
package cc.lotuscard;

public class TwoIdInfoParam {
	public byte[] arrTwoIdName = new byte[30];
	public byte[] arrTwoIdNo = new byte[36];
	public byte[] arrTwoIdPhotoJpeg = new byte[0];
	public int unTwoIdPhotoJpegLength;
}
