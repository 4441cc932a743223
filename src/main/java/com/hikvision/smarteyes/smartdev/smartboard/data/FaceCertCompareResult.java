/*
 * Builds a face and ID-card comparison result from a JSON string with Gson, then optionally reads
 * picture bytes from a file descriptor. The descriptor is expected to hold cardPicLen bytes of
 * card picture followed by capPicLen bytes of captured picture. The card bytes are decoded to a
 * Bitmap and stored on the nested record, and the capture bytes are stored raw on faceCertInfo.
 * The descriptor is closed after reading, or straight away when there is nothing to read.
 */
package com.hikvision.smarteyes.smartdev.smartboard.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hikvision.smarteyes.certface.Record;
import com.hikvision.smarteyes.utils.log.DFLog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FaceCertCompareResult {
    private final static String TAG = "FaceCertCompareResult";
    private int errCode;
    private float sim;
    private int cardPicLen;
    /**
     * Byte counts of the two pictures in the descriptor, taken from the JSON and used to split the
     * stream.
     */
    private int capPicLen;

    private Record record;

    private FaceCertInfo faceCertInfo;

    /**
     * Gson fills the private fields by name, including the nested record and faceCertInfo objects.
     */
    public static FaceCertCompareResult createFormJsonStr(String json, ParcelFileDescriptor pfd) {
        FaceCertCompareResult result = new Gson().fromJson(json, new TypeToken<FaceCertCompareResult>() {
        }.getType());
        Log.i(TAG, "createFormJsonStr: result = " + result);

        if (pfd != null) {
            // Summing as long keeps the check from overflowing; for example, two lengths of
            // 1,500,000,000 give 3,000,000,000, which is over Integer.MAX_VALUE and so rejected.
            long total = (long) result.cardPicLen + result.capPicLen;
            // getStatSize is -1 when the size is unknown, such as for a pipe, so the size check
            // only applies when it is known.
            long available = pfd.getStatSize();
            if (result.cardPicLen < 0 || result.capPicLen < 0 || total > Integer.MAX_VALUE
                    || (available >= 0 && total > available)) {
                DFLog.e(TAG, "createFormJsonStr: invalid picture length, cardPicLen = "
                        + result.cardPicLen + ", capPicLen = " + result.capPicLen);
                // Bad lengths skip all reading; the result is returned without pictures and the
                // descriptor is closed.
                total = 0;
            }
            int len = (int) total;
            if (len > 0) {
                // the descriptor holds the card picture followed by the captured picture
                byte[] tmpData = new byte[len];
                FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
                try {
                    // a pipe or socket can deliver the bytes in several chunks
                    new DataInputStream(inputStream).readFully(tmpData, 0, len);
                    // Example: cardPicLen 1000 and capPicLen 2000 put the card picture at bytes 0
                    // to 999 and the capture at 1000 to 2999.
                    int offset = 0;
                    if (result.cardPicLen > 0) {
                        byte[] cardData = new byte[result.cardPicLen];
                        System.arraycopy(tmpData, offset, cardData, 0, result.cardPicLen);
                        offset += result.cardPicLen;
                        Log.i(TAG, "createFormJsonStr: cardPicData len = " + cardData.length);
                        // decodeByteArray returns null for undecodable bytes, but the raw card
                        // bytes are stored either way.
                        Bitmap cardPic = BitmapFactory.decodeByteArray(cardData, 0, cardData.length);
                        if (result.record != null) {
                            result.record.setCardBitmap(cardPic);
                            result.record.setCardImgData(cardData);
                        }
                    }

                    if (result.capPicLen > 0) {
                        byte[] capData = new byte[result.capPicLen];
                        System.arraycopy(tmpData, offset, capData, 0, result.capPicLen);
                        if (result.faceCertInfo != null) {
                            result.faceCertInfo.setPicData(capData);
                        }
                    }
                    Log.i(TAG, "createFormJsonStr: decodeBitmap succ.result = " + result);

                } catch (IOException e) {
                    e.printStackTrace();
                    DFLog.e(TAG, "setPicParcelFileDescriptor erro :" + e.getMessage());
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The descriptor is still closed when there is no picture data to read.
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getCardPicLen() {
        return cardPicLen;
    }

    public void setCardPicLen(int cardPicLen) {
        this.cardPicLen = cardPicLen;
    }

    public int getCapPicLen() {
        return capPicLen;
    }

    public void setCapPicLen(int capPicLen) {
        this.capPicLen = capPicLen;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public FaceCertInfo getFaceCertInfo() {
        return faceCertInfo;
    }

    public void setFaceCertInfo(FaceCertInfo faceCertInfo) {
        this.faceCertInfo = faceCertInfo;
    }

    @Override
    public String toString() {
        return "FaceCertCompareResult{" +
                "errCode=" + errCode +
                ", sim=" + sim +
                ", cardPicLen=" + cardPicLen +
                ", capPicLen=" + capPicLen +
                ", record=" + record +
                ", faceCertInfo=" + faceCertInfo +
                '}';
    }
}
