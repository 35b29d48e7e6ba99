/*
 * Decodes Tapp running-count packets into a sample holding the total and activity counts for the
 * day. The generic `parse` entry point returns null. A packet's sequence number and timestamp are
 * decoded only for logging; the timestamp is turned into epoch millis from a 1 January 2000
 * checkpoint in the device's default time zone.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

import android.util.Log;

import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDataParser;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;

import java.util.Calendar;

/**
 * <code>TappDataParser</code> parses the running count packets from Tapp
 * devices.
 */
public class TappDataParser implements DeviceDataParser {

  @Override
  public SyncData parse(Object device, JActivityData object, UserProfile profile) {
    return null;
  }

  private static final long SAMPLE_INTERVAL_MILLIS = 15 * 60 * 1000; // 15
                                                                     // minutes
  private static final int SAMPLE_SIZE = 2;
  private static final int SEQ_NUM_LO_BYTE = 1;
  private static final int SEQ_NUM_HI_BYTE = 2;
  private static final int PACKET_TS_START_BYTE = 3;
  private static final int PACKET_TS_LENGTH = 4;
  /**
   * Works out to 7, the first byte of the total day count, directly after the 4-byte timestamp at
   * bytes 3 to 6.
   */
  private static final int SAMPLES_START_BYTE = SEQ_NUM_HI_BYTE + PACKET_TS_LENGTH + 1;
  private static final int PACKET_LENGTH = 19;
  private static final int PACKET_TOTAL_DAY_COUNT_LENGTH = 4;
  private static final int RUNNING_LO_BYTE = 0;
  private static final int RUNNING_HI_BYTE = 1;
  private static final int WALKING_LO_BYTE = 2;
  private static final int WALKING_HI_BYTE = 3; 
  private static final int NO_DATA_VALUE = 0xffff;

  /**
   * Packet is of the format:<br>
   * 1,2 sequence number<br>
   * 3,4,5,6 timestamp in seconds since 1 Jan 2000<br>
   * 7,8,9,10 total day count<br>
   * 12,13 day activity count<br>
   * 
   * @return the parsed sample, or null if the data has not the required length
   */
  public SyncData.SyncDataSample parseRunningCount(byte[] bytes) {
    // Any non-zero multiple of 19 bytes is accepted, but only the first 19-byte packet is decoded.
    if (bytes == null || bytes.length == 0 || bytes.length % PACKET_LENGTH != 0) {
      Log.i("TRACE", "Data is null or not required length =" + (bytes == null ? "null" : String.valueOf(bytes.length)));
      return null;
    }
    SyncData.SyncDataSample day_data_sample_holder = new SyncData.SyncDataSample();
    int i;

    int seqNum = 0;
    // Little-endian over bytes 1 and 2: 0x34 then 0x12 gives 0x1234.
    for (i = 0; i < SEQ_NUM_HI_BYTE - SEQ_NUM_LO_BYTE + 1; i++) {
      seqNum |= (bytes[SEQ_NUM_LO_BYTE + i] & 0xff) << i * 8;
    }

    // packet time is one sample interval before the stamped time
    long timeStampSeconds = 0;
    for (i = 0; i < PACKET_TS_LENGTH; i++) {
      timeStampSeconds |= (bytes[PACKET_TS_START_BYTE + i] & 0xff) << i * 8;
    }
    // Example: a stamped 3600 s gives checkpoint + 3,600,000 − 900,000 = checkpoint + 2,700,000
    // ms.
    long packetTimeEpochMillis = (getCheckpoint() + timeStampSeconds * 1000) - SAMPLE_INTERVAL_MILLIS;

    long totalDayCount = 0;
    for (i = 0; i < PACKET_TOTAL_DAY_COUNT_LENGTH; i++) {
      totalDayCount |= (bytes[SAMPLES_START_BYTE + i] & 0xff) << i * 8;
    }
    
    day_data_sample_holder._totalDayCount = totalDayCount;
    // Little-endian, with byte 13 as the high byte; byte 11 is not read.
    day_data_sample_holder._dayActivityCount = ((bytes[13]&0xff)<<8)|(bytes[12]&0xff);

    Log.i("TRACE", "Day Data Sample (SeqNo = " + seqNum + ",packetTimeEpochMillis = " + packetTimeEpochMillis + ",totalDayCount = "+totalDayCount);
    return day_data_sample_holder;
  }


  /**
   * Midnight on 1 January 2000 in the default time zone. Milliseconds are zeroed because
   * `Calendar.set` leaves the current instant's milliseconds otherwise.
   */
  private long getCheckpoint() {
    // 1st January 2000
    Calendar calendar = Calendar.getInstance();
    calendar.set(2000, 0, 1, 0, 0, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

}
