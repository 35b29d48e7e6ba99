/*
 * Parses one device record that starts at a given offset in a byte array. The record has a 4-byte
 * header, with the type at offset+2 and the payload length at offset+3. The constructor checks the
 * header and then takes a measure kind, a 16-bit value and a date from fixed positions. The date
 * layout depends on the type. getPacketSize gives the full record length, so a caller can step to
 * the next record. dump prints the parsed fields to standard output.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Packet {

	public static final int PACKET_TYPE_CUMULATIVE=0x23;
	public static final int PACKET_TYPE_EXTENDED=0x25;
	protected static final TimeZone WORKING_TIME_ZONE=TimeZone.getDefault(); //albeit its a default; but lets be explicity
	protected int _packetType=-1;
	protected MEASURE _measure=MEASURE.STEPS; //steps unless the packet says otherwise
	protected int _measureValue=-1;
	protected long _date=-1; //-1 => Today
	protected int _packetSize=-1;

	public Packet(byte data[], int offset) throws DataException{
		// The 4 header bytes must exist before the length byte can be read. The second check then
		// makes sure the array also holds the whole payload that byte announces.
		if(data==null || data.length<offset+4){
			throw new DataException("Invalid packet size. Got "+(data==null ? "null" : String.valueOf(data.length)));
		}
		// Read as unsigned, so the payload length runs from 0 to 255.
		int payLoadLen=data[offset+3]&0xFF;
		if(data.length<(offset+payLoadLen+4)){
			throw new DataException("Invalid packet size. payload length less than indicated payload length. data length=" +
					data.length+", indicated payload length="+payLoadLen);
		}
		_packetType=data[offset+2]&0xFF;
		if((_packetType!=PACKET_TYPE_CUMULATIVE) && (_packetType!=PACKET_TYPE_EXTENDED)){
			throw new DataException("Invalid packet type");
		}
		
		if(_packetType==PACKET_TYPE_EXTENDED){
			//Check for categiry of measurement 
			int byteCnt=offset+10;
			// In extended records the byte at offset+10 picks the measure: 1 means SLEEP, and any
			// other value means STEPS.
			if((data[byteCnt]&0xFF)==1){
				_measure=MEASURE.SLEEP; //Lets assume its only for sleep
			}else{//lets assume its steps
				_measure=MEASURE.STEPS;
			}

			//measurementvalue
			byteCnt+=1;
			// The value is little-endian, low byte first. For example, 0x10 then 0x02 gives 0x0210
			// = 528.
			_measureValue=((data[byteCnt++]&0xFF)|((data[byteCnt++]&0xFF)<<8));

			_date=readLongDate(data, offset);
		}else{ //Short packet type
			_measure=MEASURE.STEPS;
			// Cumulative records keep the same little-endian value at offset+11 and offset+12, but
			// always count steps.
			_measureValue=((data[offset+11]&0xFF)|((data[offset+12]&0xFF)<<8));
			
			_date=readShortDate(data, offset);
			
		}
		// The size includes the 4 header bytes, so offset + getPacketSize() is where the next
		// record starts.
		_packetSize=payLoadLen+4;
	}

	private long readLongDate(byte data[], int offset){
		// The month byte goes to Calendar unchanged, so it is zero-based. The day byte is
		// zero-based too, so 0 becomes day 1.
		int year=(data[offset+9]&0xFF)+2000;
		int month=(data[offset+8]&0xFF);
		int day=(data[offset+7]&0xFF)+1;

		int hr=(data[offset+6]&0xFF);
		int mm=(data[offset+5]&0xFF);

		// Any field out of range gives -1 (today). This includes a day after 31 or a month after 11.
		if(!(month<=11 && day<=31 && hr<=23 && mm<=59)){
			return -1; //today
		}

		// Built in GMT with seconds and milliseconds cleared, so the result is a whole minute in
		// epoch milliseconds.
		Calendar cal=Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
		cal.set(year, month, day, hr, mm, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private long readShortDate(byte []data, int offset){
		int year=(data[offset+7]&0xFF)+2000;
		int month=(data[offset+6]&0xFF);
		int day=(data[offset+5]&0xFF)+1;

		// Cumulative dates have no time fields, so only month and day are checked. A bad date is
		// logged and stored as -1.
		if(!(month<=11 && day<=31)){
			GALogger.info("NXT_DATA_PARSER", 
					"Wrong date recived, skipping : year=%d,month=%d,day=%d",
					year,month,day);
			return -1; //today
		}

		Calendar cal=Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public int getPacketSize(){
		return _packetSize;
	}

	public int getPacketType(){
		return _packetType;
	}

	public MEASURE getMeasure(){
		return _measure;
	}

	public int getValue(){
		return _measureValue;
	}

	public long getDate(){
		return _date;
	}

	public void dump(){
		// An extended record whose date is -1 prints as an end marker, not as data.
		if( (_packetType==PACKET_TYPE_EXTENDED) && (_date==-1))
		{			System.out.println("EoF packet");  }else{ 

			SimpleDateFormat format=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			format.setTimeZone(WORKING_TIME_ZONE);

			// The payload size is shown as _packetSize minus the 4 header bytes.
			System.out.println(String.format("PacketType=%s, Measure=%s, date=%s, value=%d, payload size=%d",
					(_packetType==PACKET_TYPE_CUMULATIVE)?"Cumulative":"Extended",
							_measure.getCode(),
							(_date==-1)?"Today":format.format(new Date(_date)),
									_measureValue,
									_packetSize-4));
		}
	}
}
