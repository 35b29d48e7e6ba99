/*
 * Reassembles a run of step-history packets into one byte buffer and decodes it. add() appends
 * each packet's payload only while sequence numbers run 1, 2, 3 and so on without a gap. process()
 * then reads two 16-byte headers from the buffer, followed by 5-byte samples. Header1 holds the
 * date, offset, interval, sample count and packet count, and Header2 holds four 4-byte totals. The
 * header and sample getters return null until process() has run, and process() must come after the
 * last add().
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This is to be used for step packet type only
 */
public class StepPacket {
	private Header1 _header1;
	private Header2 _header2;
	/**
	 * Starts at 0, so the first packet accepted must carry sequence number 1.
	 */
	private int _seqNo = 0;
	private ByteArrayOutputStream _bos = new ByteArrayOutputStream();
	private List<ActivityData> _samples = null;
	/**
	 * -1 means no packet has been seen yet. The type is taken from the first step packet even if
	 * the sequence check then rejects it.
	 */
	private int _packetType = -1;
	public int totalSteps = 0;
	public int totalCalories = 0;
	public int totalDistance = 0;
	public int totalTime = 0;

	public Header1 getHeader1() {
		return _header1;
	}

	public Header2 getHeader2() {
		return _header2;
	}

	public int getPacketType() {
		return _packetType;
	}

	public List<ActivityData> getSamples() {
		return _samples;
	}

	private static final int SINGLE_HEADER_SIZE = 16;
	private static final int SINGLE_SAMPLE_SIZE = 5;

	
	/**
	 * Adds a single step packet
	 */
	public boolean add(Packet packet) {

		if (!packet.isTypeSteps()) {
			throw new IllegalArgumentException("Not a step packet");
		}
		if (_packetType == -1) {
			_packetType = packet.getPacketType();
		}
		int seq = packet.getSeqNo();
		// A gap or a repeated number rejects the packet and leaves _seqNo unchanged. For example,
		// after 1 and 2, a packet numbered 4 returns false and only 3 is accepted next.
		if (_seqNo + 1 != seq) {
			return false;
		}
		_seqNo = seq;
		try {

			_bos.write(packet.getData());
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public StepPacket process() throws DataException {
		byte[] all = _bos.toByteArray();
		try {

			_header1 = new Header1(all);
			_header2 = new Header2(all);
		} catch (DataException ex) {
			throw ex;
		}
		// An end-of-history header means no samples are decoded, whatever its count byte holds.
		int count = _header1.isEndOfHistoryDataHeader ? 0 : _header1.count;
		// check if original count matches with byte size
		if (all.length < count * SINGLE_SAMPLE_SIZE
				+ SINGLE_HEADER_SIZE * 2) {
			// If the buffer is shorter than the header's count claims, only the whole samples
			// present are read. For example, count=10 with 55 bytes gives (55-32)/5 = 4 samples.
			count = (all.length - (2 * SINGLE_HEADER_SIZE))
					/ SINGLE_SAMPLE_SIZE;
		}
		// read sample
		_samples = new ArrayList<ActivityData>(count);
		for (int i = 0; i < count; i++) {
			// Step: (V[0] & 0xFC) >> 2) + ((V[1] & 0x3F) << 6)
			// Minute: (V[1] &0xC0) >> 6 + (V[2] & 0x3F) << 2
			int b1 = i * SINGLE_SAMPLE_SIZE + (2 * SINGLE_HEADER_SIZE);
			// Steps take 14 bits: the top six bits of byte 0 form the low part and the low six
			// bits of byte 1 the high part. For bytes 0x08, 0x01 this gives 2 + 64 = 66.
			int steps = ((all[b1] & 0xFC) >> 2) + ((all[b1 + 1] & 0x3F) << 6);
			// Minutes take the top two bits of byte 1 plus the low six bits of byte 2 shifted left
			// by 2. For bytes 0xC0, 0x01 this gives 3 + 4 = 7.
			int mins = ((all[b1 + 1] & 0xC0) >> 6)
					+ ((all[b1 + 2] & 0x3F) << 2);
			_samples.add(new ActivityData(steps, mins));
		}

		// Returns itself so decoding can be chained onto the call.
		return this;
	}

	public boolean hasPackets() {
		return _bos.size() > 0;
	}

	/*
	 * Dump
	 */
	public String dump() {

		StringBuilder sb = new StringBuilder();
		if (_header1 == null) {
			sb.append("Unknown Header1\n");
		} else {
			sb.append(String
					.format("date=%s, offset=%d,interval=%d,CARD_COUNT=%d,packetCount=%d,isEndOfHistoryDataHeader=%b\n",
							formatDate(_header1.date), _header1.offset,
							_header1.interval, _header1.count,
							_header1.packetCount,_header1.isEndOfHistoryDataHeader));

		}

		if (_header2 == null) {
			sb.append("Unknown Header2\n");
		} else {
			sb.append(String
					.format("totalSteps=%d, totalCalories=%d,totalDistance=%d,totalTime=%d\n",
							_header2.totalSteps, _header2.totalCalories,
							_header2.totalDistance, _header2.totalTime));

		}

		if (Assert.isNonEmpty(_samples)) {
			sb.append("Activity Details\n");
			for (ActivityData p : _samples) {
				sb.append(String.format("\tsteps=%s,duration=%s\n", p.steps,
						p.duration));
			}

		}

		return sb.toString();
	}

	private String formatDate(Date d) {
		if (d == null) {
			return "<Unknown>";
		}
		// Formats in GMT to match the midnight-GMT date that processDate builds.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		sdf.setTimeZone(DateUtils.GMT_TIME_ZONE);
		return sdf.format(d);
	}

	public class Header1 {
		public Date date = null;
		public int offset = -1;
		public int interval = -1;
		public int count = -1;
		public int packetCount = -1;
		public boolean isEndOfHistoryDataHeader= false;
		
		private Header1(byte[] data) throws DataException {
			// The header counts as end-of-history when its first six bytes are all zero. It also
			// counts when fewer bytes exist and those are zero, and an empty buffer stays flagged
			// true.
			isEndOfHistoryDataHeader= true;
			for(int i=0;i<data.length && i<6;i++){
				isEndOfHistoryDataHeader &= (data[i]==(byte)0x00);
			}
			if(isEndOfHistoryDataHeader){
				return;
			}
					
			// The header fields are parsed only for a real history header, so an end-of-history
			// header keeps every field at -1 and date at null.
			processDate(data);
			offset = checkValid(BLEUtils.decodeInt(data, 4, 2));
			interval = checkValid(BLEUtils.decodeInt(data, 6, 1));
			count = checkValid(BLEUtils.decodeInt(data, 7, 1));
			packetCount = checkValid(BLEUtils.decodeInt(data, 8, 1));
		}

		private void processDate(byte[] data) throws DataException {
			int y = checkValid(BLEUtils.decodeInt(data, 0, 2));
			// The device sends a 1-based month and Calendar expects 0-based, so 3 (March) becomes
			// 2.
			int m = checkValid(BLEUtils.decodeInt(data, 2, 1)) - 1;
			int d = checkValid(BLEUtils.decodeInt(data, 3, 1));
			Calendar c = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
			c.set(y, m, d, 0, 0, 0);
			c.set(Calendar.MILLISECOND, 0);
			date = c.getTime();
		}

		private int checkValid(int value) throws DataException {
			// A -1 from decodeInt is treated as a failed read and aborts the whole process() call
			// with DataException.
			if (value == -1) {
				throw new DataException("invalid Header 1");
			}
			return value;
		}

	}

	public class Header2 {
		public int totalSteps = 0;
		public int totalCalories = 0;
		public int totalDistance = 0;
		public int totalTime = 0;

		private Header2(byte[] data) throws DataException {

			// Header2 fills bytes 16-31, the second 16-byte block, as four consecutive 4-byte
			// fields.
			totalSteps = checkValid(BLEUtils.decodeInt(data, 16, 4));
			totalCalories = checkValid(BLEUtils.decodeInt(data, 20, 4));
			totalDistance = checkValid(BLEUtils.decodeInt(data, 24, 4));
			totalTime = checkValid(BLEUtils.decodeInt(data, 28, 4));
		}

		private int checkValid(int value) throws DataException {
			if (value == -1) {
				throw new DataException("invalid Header 2");

			}
			return value;
		}

	}

	public class ActivityData {
		public int steps = -1;
		public int duration = -1;

		private ActivityData(int steps, int duration) {
			super();
			this.steps = steps;
			this.duration = duration;
		}

	}

}
