/*
 * Accumulates outgoing bytes in one growing array and offers a static byte-array slicer. Each
 * append replaces the array with a fresh copy of the old bytes followed by the new ones, locked on
 * this instance.
 */
package com.zalritra.play.global;

public class DataWraper {

    private static final String TAG = "DataWraper";

    public byte[] sendDataCache = new byte[0];

    public int length() {
        return sendDataCache.length;
    }

    public void append(byte[] newByteData) {
        synchronized (this) {
            byte[] newBytes = new byte[sendDataCache.length + newByteData.length];
            System.arraycopy(sendDataCache, 0, newBytes, 0, sendDataCache.length);
            System.arraycopy(newByteData, 0, newBytes, sendDataCache.length, newByteData.length);
            sendDataCache = newBytes;
            LogUtil.i(TAG, "sendDataCache = " + sendDataCache.length);
        }
    }


    /**
     * 获取byte[]的子数组
     *
     * @param from       byte[] data
     * @param beginIndex 开始位置
     * @param length     返回子数组的长度
     * @return 子数组
     */
    public static byte[] subBytes(byte[] from, int beginIndex, int length) {
        // Copies length bytes starting at beginIndex, so {10,20,30,40} with 1 and 2 gives {20,30};
        // a range past the end throws ArrayIndexOutOfBoundsException.
        byte[] dest = new byte[length];
        for (int i = beginIndex; i < beginIndex + length; i++) {
            dest[i - beginIndex] = from[i];
        }
        return dest;
    }
}
