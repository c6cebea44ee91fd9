// Stand-in for the card reader driver's callback: the app moves the driver's bytes to the card.
package cc.lotuscard;

public interface ILotusCallBack {
	boolean callBackReadWriteProcess(long handle, boolean isReaded, byte[] buffer);

	boolean callBackExtendIdDeviceProcess(Object deviceObj, byte[] buf);
}
