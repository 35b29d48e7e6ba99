/*
 * Static helpers for the byte formats exchanged with the device: hex and packet dumps of sync
 * data, little-endian integer packing, Base64 and colon-separated decimal encodings of sync
 * packets, and a seven-byte clock layout. encodePacket and decodePacket are inverses for one
 * packet, and getRTCTime and readRTCTime write and read the same clock layout. All state is local
 * to each call.
 */
package in.mpower.getactive.mapp.android.ble;

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.util.ByteArrayBuffer;

public class BLEUtils {

	/**
	 * Renders each byte as two uppercase hex digits plus a space, masking with 0xFF so negative
	 * bytes show as 80 to FF; {0x0A, -1} gives "0A FF ". A null array is skipped.
	 */
	public static void printByteArray( byte [] p_data )
	{
		if( null != p_data )
		{
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i< p_data.length;i++)
			{
				sb.append(String.format("%02X", (p_data[i] & 0xFF))).append(" ");
			}
		}
	}
	
	/**
	 * Walks the buffer one SYNC_DATA_PACKET_LENGTH packet at a time; the loop condition drops
	 * trailing bytes that do not fill a whole packet, and a null or empty buffer does nothing.
	 */
	public static void printPacket( byte [] p_data )
	{
		if( null != p_data && p_data.length != 0 )
		{
			// Lets split the data into packets of 19bytes each
			for( int i = 0; i + BLEConstants.SYNC_DATA_PACKET_LENGTH <= p_data.length ; i+= BLEConstants.SYNC_DATA_PACKET_LENGTH )
			{
				// Bytes 1 and 2 of each packet form a little-endian 16-bit value: 0x34 then 0x12
				// give 0x1234, that is 4660.
				int prevChecksum
						= (((p_data[i+1] & 0xFF) << 0) | ((p_data[i+2] & 0xFF) << 8)); 

				Calendar cal = Calendar.getInstance();

				// Update Calendar to have Year 2000 Jan 1st and 00:00:00:000
				cal.set(2000, 
						Calendar.JANUARY, 1, 0, 0, 0);
				cal.set(Calendar.MILLISECOND, 0 );

				// Get Base Time. this would be equivalent to 2000 Jan 1st and 00:00:00:000ms
				long baseTime = cal.getTimeInMillis();

				// sec since 2000
				int sec2000 = 0 ;
				// Bytes 3 to 6 are a little-endian count of seconds since midnight local time at
				// the start of 2000; the int is sign-extended when widened to long below, so a
				// last byte of 0x80 or more gives a negative offset.
				for( int j = 0; j < 4; j++ )
				{
					sec2000 |= ( (p_data[i+ 3 + j]) & 0xFF ) << (j * 8) ;
				}


				// Get Time in millis since base time.
				long diffTime = ((long)sec2000) * 1000;

				// Set Calendar Time accordingly
				cal.setTimeInMillis( baseTime + diffTime);

				// Date Format
				SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				String packetString	= new String("Packet  --> [" + prevChecksum + "] " + df.format(cal.getTime()) + " -- ");
				// From byte 7 the rest of the packet is read as 4-byte groups, each a
				// little-endian 16-bit run value followed by a 16-bit step value; bytes 0x10 0x27
				// give 10000.
				for( int j = i + 7; j < (i + BLEConstants.SYNC_DATA_PACKET_LENGTH); j+=4 )
				{
					int run = (((p_data[j+1] & 0xFF) << 8) | (p_data[j] & 0xFF));
					int step = (((p_data[j+3] & 0xFF) << 8) | (p_data[j+2] & 0xFF));
					packetString += run + "," + step + " | ";
				}
			}
		}
	}
	
	/**
	 * Packs n lowest byte first, so (0x1234, 2) gives {0x34, 0x12} and bytes above numOfBytes are
	 * dropped. Java masks int shift distances to 0-31, so a fifth byte would repeat the first.
	 */
	public static byte [] intToByteArray( int n , int numOfBytes)
	{
		byte [] array = new byte[numOfBytes];

		for (int i = 0; i < numOfBytes; i ++ )
		{
			array[i] = (byte) ( n >>> (i* 8));
		}
		return array;
	}
	
	public static String getEncodedData( byte [] p_syncData )
	{
		// Only buffers that are a whole number of packets are encoded; null and any other length
		// yield null. An empty array passes the check.
		if( null != p_syncData && p_syncData.length % BLEConstants.SYNC_DATA_PACKET_LENGTH == 0 )
		{
			return Base64.encodeToString ( p_syncData, Base64.DEFAULT );
		}
		return null;
	}

	public static byte [] getDecodedData( String p_base64EncStr )
	{
		if( null != p_base64EncStr )
		{
			// Base64.decode throws IllegalArgumentException on malformed input rather than
			// returning null.
			return Base64.decode( p_base64EncStr , Base64.DEFAULT );
		}
		return null;
	}
	
	/**
	 * Reads exactly SYNC_DATA_PACKET_LENGTH bytes from p_startIndex and writes each run of three
	 * as one big-endian 24-bit decimal number, joined by ':'; the leftover bytes form the last
	 * number. Bytes 01 02 03 04 give "66051:4", and a length divisible by three ends with ":0".
	 */
	public static final String encodePacket( byte [] p_data, int p_startIndex )
	{
		int count = 0;
		StringBuilder r = new StringBuilder();
		int temp = 0;
		for( int i = 0; i < BLEConstants.SYNC_DATA_PACKET_LENGTH; i ++ )
		{
			temp = (temp << 8) | (p_data[p_startIndex + i] & 0xFF);
			if( ++count == 3 )
			{
				r.append(temp).append(":");
				temp = 0;
				count = 0;
			}
		}
		r.append( temp );
		return r.toString();
	}
	
	/**
	 * Reverses encodePacket: every token but the last becomes three bytes, high byte first, and
	 * the last becomes a single byte. "66051:4" gives 01 02 03 04, and the round trip is exact
	 * only when the packet length leaves remainder 1 when divided by three. A non-numeric token
	 * throws NumberFormatException.
	 */
	public static final byte[] decodePacket( String p_data )
	{
		String [] integers = p_data.split( ":" );
		ByteArrayBuffer dataBytes = new ByteArrayBuffer(BLEConstants.SYNC_DATA_PACKET_LENGTH);
		byte [] thereeInts = 	new byte[3];
		int buffer;
		for( int i = 0 ; i < integers.length - 1 ; i++ )
		{
			buffer = Integer.parseInt( integers[i]);

			thereeInts[2] = (byte) buffer;
			thereeInts[1] = (byte) (buffer >>> 8);
			thereeInts[0] = (byte) (buffer >>> 16);
			
			dataBytes.append(thereeInts, 0, thereeInts.length);
		}
		
		buffer = Integer.parseInt( integers[integers.length - 1]);
		byte [] oneInt = new byte[1];
		oneInt[0] = (byte)buffer;
		dataBytes.append(oneInt, 0, oneInt.length);
	
		return dataBytes.toByteArray();
	}
	
	
	
	/**
	 * Builds the clock layout from local time: second, minute, hour, zero-based day, month as
	 * Calendar returns it (0 for January), then the year low byte and high byte; year 2000
	 * (0x07D0) gives 0xD0, 0x07.
	 */
	public static byte[] getRTCTime()
	{
		byte [] retArray = new byte[7];
		// Get Calendar Instance
		Calendar cal = Calendar.getInstance();
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		// Fill the Bytes with data.
		// Format
		// Seconds | Minutes | hours | Date | Month | YearLSB | Year MSB
		retArray[6] = (byte)(((year) >>> 8) );
		retArray[5] = (byte)(((year) & 0xFF) );
		retArray[4] = (byte)(month);
		retArray[3] = (byte)(day - 1); // In the Time Sync Layer Date starts from 0 to 30, where as on Java it is 1 to 31. Hence it needs to be converted to 0 to 30 as in Time sync
		retArray[2] = (byte)(hour);
		retArray[1] = (byte)(minute);
		retArray[0] = (byte)(second);
		
		// Finally Return.
		BLEUtils.printByteArray(retArray);
		return retArray;
	}

	/**
	 * Reads the layout getRTCTime writes, only when data has exactly seven bytes; the day is
	 * shifted back to 1-based and the month mapped through getCalendarMonth. data must not be
	 * null.
	 */
	public static void readRTCTime( byte [] data )
	{
		Calendar cal = Calendar.getInstance();
		if( data.length == 7 )
		{
			int year = ((data[6] & 0xFF) << 8) | (data[5] & 0xFF);
			cal.set(Calendar.YEAR, year);
			
			int month = (data[4] & 0xFF);
			cal.set(Calendar.MONTH, getCalendarMonth(month));
			
			int day = (data[3] & 0xFF) + 1;
			cal.set(Calendar.DATE, day);
			
			int hour = (data[2] & 0xFF);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			
			int minute = (data[1] & 0xFF);
			cal.set(Calendar.MINUTE, minute);
			
			int second = (data[0] & 0xFF);
			cal.set(Calendar.SECOND, second);
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		
	}
	
	/**
	 * Maps a device month index (0 - Jan) to the Calendar month, or -1 if out of range
	 * @param month
	 */
	private static int getCalendarMonth( int month )
	{
		// Calendar.JANUARY to DECEMBER are 0 to 11, so in-range values map to themselves; the -1
		// default is passed to Calendar.set unchanged by readRTCTime.
		int calMonth = -1;
		switch(month)
		{
		case 0: calMonth = Calendar.JANUARY; break;
		case 1: calMonth = Calendar.FEBRUARY; break;
		case 2: calMonth = Calendar.MARCH; break;
		case 3: calMonth = Calendar.APRIL; break;
		case 4: calMonth = Calendar.MAY; break;
		case 5: calMonth = Calendar.JUNE; break;
		case 6: calMonth = Calendar.JULY; break;
		case 7: calMonth = Calendar.AUGUST; break;
		case 8: calMonth = Calendar.SEPTEMBER; break;
		case 9: calMonth = Calendar.OCTOBER; break;
		case 10: calMonth = Calendar.NOVEMBER; break;
		case 11: calMonth = Calendar.DECEMBER; break;
		default:break;
		}
		return calMonth;
	}
}
