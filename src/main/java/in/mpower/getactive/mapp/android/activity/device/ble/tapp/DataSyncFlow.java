/*
 * Reads buffered activity packets from a tracker over BLE, stores them locally and posts them to a
 * server, then rereads sequence ranges the server asks for. trigger blocks overlapping runs and
 * reports SUCCESS or FAIL to the task manager. triggerInternal turns on periodic notifications
 * once per connection, then runs either the in-sync path (read the pointer, read packets until the
 * device says no more, correct the clock, upload) or the out-of-sync path (reread the requested
 * ranges, then upload). doUpload switches the mode: a mismatch response stores the requested
 * ranges in _outOfSyncData and changes _outOfsyncFlowStatus, so the next trigger takes the
 * out-of-sync path.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

import android.content.Context;
import android.util.Log;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEConstants;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.FlowException;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DataSyncFlow implements IFlow {
	
	private static final String LOG_TAG = "TASKMANAGER";
	
	protected Context _appContext;
	protected String _deviceAddress;
	/**
	 * Cleared by handleDisconnect, so the notify bit is written again after each reconnect.
	 */
	protected boolean _isNotifyEnabled = false;
	/**
	 * IN_SYNC selects the normal path and any other value makes isOutOfSyncFlow true. doUpload
	 * sets it from the server response, and it is reset after an out-of-sync run finishes.
	 */
	protected AtomicInteger _outOfsyncFlowStatus = new AtomicInteger(BLEConstants.IN_SYNC);
	/**
	 * Ranges the server asked to be resent, parsed in doUpload; used only while
	 * _outOfsyncFlowStatus is not IN_SYNC.
	 */
	protected TappOutofSyncData _outOfSyncData = null;
	
	/**
	 * Command numbers for the sequence pointer, the oldest available sequence and the data
	 * characteristic. They start at -1 and nothing in this class assigns them, so unless they are
	 * set before trigger runs, every read and write uses -1.
	 */
	protected int _cmndSeqNo = -1;
	protected int _cmndAvlblSeqNo = -1;
	protected int _cmndData = -1;
	/**
	 * Passed with the device address to every DataStoreManager call.
	 */
	protected String _module = null;
	
	protected TaskManagerTappImpl _taskManager = null;
	
	protected DeviceDetails _device = null;
	
	/**
	 * compareAndSet on this flag lets only one caller run trigger at a time.
	 */
	private AtomicBoolean _isFlowInProgress = new AtomicBoolean(false);
	
	public DataSyncFlow(Context ctx, DeviceDetails device, String module){
		_appContext = ctx;
		_device = device;
		_deviceAddress = _device._deviceAddress;
		_module = module;
	}
	
	@Override
	public abstract FLOW_TYPE getFlowType();

	@Override
	public boolean initialize(TaskManager taskManager) {
		// The cast means only a TaskManagerTappImpl works here; any other TaskManager throws
		// ClassCastException.
		_taskManager = (TaskManagerTappImpl)taskManager;
		return true;
	}

	@Override
	public void trigger(TaskManager.TASK_PRIORITY priority, Object params) {
		// A trigger that arrives during a run returns at once and does not call onFlowComplete.
		if(!_isFlowInProgress.compareAndSet(false, true)){
			return;
		}
		try {
			triggerInternal(params);
			_taskManager.onFlowComplete(this, STATUS.SUCCESS);
		} catch (FlowException fe) {
			// Only FlowException is reported as FAIL; a runtime exception leaves trigger without a
			// completion callback, though finally still clears the in-progress flag.
			_taskManager.onFlowComplete(this, STATUS.FAIL);
		}finally{
			_isFlowInProgress.set(false);
		}
	}
	
	protected void triggerInternal(Object params) throws FlowException{
		// The result is ignored; if enabling fails, _isNotifyEnabled stays false, so the next
		// trigger tries again while syncing goes ahead now.
		if(!_isNotifyEnabled){
			enablePeriodicNotification();
		}
		
		if(isOutOfSyncFlow()){
			doOutOfSyncFlow();
		}
		else{
			doInSyncSyncFlow();
		}
	}


	@Override
	public boolean isOutOfSyncFlow() {
		return _outOfsyncFlowStatus.get() != BLEConstants.IN_SYNC;
	}

	protected void doOutOfSyncFlow() throws FlowException{
		doOutOfSyncDayFlow();
	}
	
	protected void doOutOfSyncPacketFlow() throws FlowException{
		
	}
	
	/**
	 * Whenever the server's entries list is non-null it is returned unchanged, since the loop
	 * returns the same list whether or not a set matches. With no entries, a non-negative start
	 * becomes one range (start 40, end 60 gives [40..60]) and a negative start gives null.
	 * Requires _outOfSyncData to be non-null.
	 */
	protected List<PacketSet> getAdjustedMissingPacketSets(){
		List<PacketSet> missingEntries = _outOfSyncData.entries;
		if(missingEntries != null){
			for(PacketSet ps : missingEntries){
				if(ps.start == _outOfSyncData.start && ps.end == _outOfSyncData.end){
					return missingEntries;
				}
			}
		}
		else{
			if(_outOfSyncData.start >= 0){
				missingEntries = new ArrayList<DataSyncFlow.PacketSet>();
				PacketSet ps = new PacketSet(_outOfSyncData.start, _outOfSyncData.end);
				missingEntries.add(ps);
			}
		}
		return missingEntries;
	}

	protected void doOutOfSyncDayFlow() throws FlowException{
		
		List<PacketSet> missingEntries = getAdjustedMissingPacketSets();
		
		// A null range list means nothing is reread; doUpload then sets the status from the
		// response.
		if(missingEntries == null){
			// Upload and exit
			doUpload(true);
		}
		else{
			// Sequences below availableSeq are treated as gone from the device. With availableSeq
			// 50, range 10..30 is skipped, 40..60 is read from 50 to 60, and 70..80 is read whole.
			int availableSeq = readAvailableSequenceNumber();
			// For each set, startFrom = start, endAt = end
			for(PacketSet entry : missingEntries){
				// If start < availableSeq and end > availableSeq, startForm = availableSeq
				int startFrom = -1, endAt = -1;
				startFrom = entry.start;
				endAt = entry.end;
				
				if(endAt < availableSeq){
					// Completely contained in unavailable list ? skip it
					continue;
				}
				
				if(availableSeq > startFrom){
					startFrom = availableSeq;
				}
				
				// startSyncing with a non-negative start also writes the pointer before each read
				// and moves it on by one per packet.
				writeSequenceNumber(startFrom);
				startSyncing(startFrom, endAt);
			}
			
			// The resets below run only after every range is read; a FlowException above leaves
			// _outOfSyncData set, so the next trigger retries the same ranges. Because they follow
			// doUpload, they replace any mismatch state that doUpload just set.
			doUpload(true);
			_outOfSyncData = null;
			_outOfsyncFlowStatus.set(BLEConstants.IN_SYNC);
		}
	}
	
	protected int readAvailableSequenceNumber() throws FlowException{
		return readSequenceNumber(_cmndAvlblSeqNo);
	}
	
	protected void doInSyncSyncFlow() throws FlowException{
		// The pointer read here is written straight back. startSyncing() then reads with no end
		// bound and relies on the device's more-data flag.
		int startingPointer = readCurrentSequenceNumber();
		writeSequenceNumber(startingPointer);
		startSyncing();
		// The clock is checked after the data read, and its boolean result is not used.
		checkAndSetTime();
		doUpload();
	}
	
	protected boolean checkAndSetTime(){
		long btTime = getTime();
		// getTime returns -1 on a failed read, so a device time of exactly -1 ms is treated as a
		// failure too.
		if(btTime > -1){ // Valid response, check diff
			long svrTime = ServerTimeSynchronizer.getServerTime(_appContext);
			// Uses the phone clock when no server time is known (zero or negative).
			if(svrTime <= 0){
				svrTime = Calendar.getInstance().getTimeInMillis();
			}
			// Tolerance is 30,000 ms: a device 45 s off is reset, one 20 s off is left alone.
			if(Math.abs(btTime - svrTime) > (30 * 1000)){
				setTime(svrTime);
				return true;
			}
		}
		return false;
	}
	
	protected void setTime(long timeInMillis){
		byte writeData[] = BLEUtils.getRTCTime(timeInMillis);
		_taskManager.doGetActiveWrite(BLEUuids.COMMAND_RTC, writeData);
	}
	
	protected long getTime(){
		SynchronousGattReadWrite.Response response =  _taskManager.doGetActiveRead(BLEUuids.COMMAND_RTC);
		if(response.status != STATUS.SUCCESS){
			return -1;
		}
		return BLEUtils.readRTCTime(response.getCharacteristicsValue());
	}
	
	protected boolean doUpload(){
		return doUpload(false);
	}

	protected boolean doUpload(boolean isOutOfSync){
		Map<String, String> syncData = DataStoreManager.getSyncData(this._deviceAddress, _appContext, _module);
		// With isOutOfSync true the request is sent even when nothing is stored. An in-sync run
		// with nothing stored counts as a successful sync.
		if(!isOutOfSync && (syncData == null || syncData.size() == 0)){
			Log.i("TRACE", "No sync data to post.");
			_device._lastSyncTime = System.currentTimeMillis();
			return true;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Set all the packets read to be uploaded to server
		ArrayList<String> keysUploaded = new ArrayList<String>();
		// decodeData writes the payload into baos and the keys it used into keysUploaded; only
		// those keys are removed after a 200, mismatch or 620 response.
		DataStoreManager.decodeData(syncData, baos, keysUploaded);
		byte[] concated = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException ie) {
		}
		
		// PRE_UPLOAD is reported before the network check, so offline listeners see PRE_UPLOAD and
		// then UPLOAD_FAIL.
		_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.PRE_UPLOAD, null);
		
		if(!AndroidUtils.isOnline(this._appContext)){
			GALogger.info(LOG_TAG, "Upload cannot happen. No network available");
			_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
			return false;
		}
		
		int nLength = concated.length;
		String url = null;
		url = "https://www.upload.example/ud/bt?s=" + _device._deviceId;
		// f=true is added only when the status equals OUT_OF_SYNC exactly, read before this
		// response changes it.
		if (_outOfsyncFlowStatus.get() == BLEConstants.OUT_OF_SYNC) {
			url += "&f=true";
		}
		
		DataDownloadManager.DownloadStatus downloadStatus;
		try {
			downloadStatus = DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder(url, null).contentType("text/plain").postData(concated).method(HTTP_METHOD.POST).build());

		} catch (Exception e) {
			Log.w("DataSync", "failed to upload " + e.getMessage(), e);
			_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
			return false;
		}
		if (downloadStatus == null) {
			
			_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
			return false;

		}
		// Only 200 and the mismatch code count as accepted. Code 620 removes the sent keys and
		// navigates to LOGOUT; any other code keeps the stored data for the next attempt.
		if (downloadStatus.responseCode != 200 && downloadStatus.responseCode != BLEConstants.SYNC_DATA_MISMATCH_RESPONSE_CODE) {
			if(downloadStatus.responseCode == 620){
				List<String> dataKeysUploaded =  keysUploaded;
				DataStoreManager.removeSyncData(this._deviceAddress, dataKeysUploaded, _appContext, _module);
				_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
				// Logout
				CommunicationHandler.getInstance().navigate("LOGOUT", null, _appContext);
				return false;
			}
			
			_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
			return false;
		}
		
		// Keys are removed before the body is parsed, so even when parsing fails this data is not
		// sent again.
		DataStoreManager.removeSyncData(this._deviceAddress, keysUploaded, _appContext, _module);
		if (downloadStatus.responseCode == BLEConstants.SYNC_DATA_MISMATCH_RESPONSE_CODE) {
			_outOfsyncFlowStatus.set(BLEConstants.OUT_OF_SYNC);
			String jsonRes = new String(downloadStatus.dataAsBytes);
			try {
				_outOfSyncData = TappOutofSyncData.instance(jsonRes,
						TappOutofSyncData.class);
			} catch (DataAdapterException e) {
				// An unparsable body returns to IN_SYNC and reports failure, and _lastSyncTime is
				// not updated.
				_outOfSyncData = null;
				_outOfsyncFlowStatus.set(BLEConstants.IN_SYNC);
				_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
				return false;
			}
		} else {
			_outOfsyncFlowStatus.set(BLEConstants.IN_SYNC);
			_outOfSyncData = null;
		}

		_device._lastSyncTime = System.currentTimeMillis();
		_taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_SUCCESS, null);
		
		return true;
		
	}
	
	protected int startSyncing() throws FlowException{
		return startSyncing(-1, -1);
	}
	
	/**
	 * Reads packets one at a time from _cmndData and acknowledges each by writing one byte of
	 * value 1. With startSeq -1 the device pointer is left alone and the more-data flag decides
	 * when to stop; with startSeq set, the pointer is written before each read and advanced by
	 * one. Returns the packet count. A failed read or ack throws FlowException, and the data read
	 * so far in this call is not stored.
	 */
	protected int startSyncing(int startSeq, int endSeq) throws FlowException {
		int readPackets = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] read;

		do {
			if(startSeq > -1){
				writeSequenceNumber(startSeq);
			}
			
			SynchronousGattReadWrite.Response response = _taskManager.doGetActiveRead(_cmndData);
			if (response.status != STATUS.SUCCESS) {
				throw new FlowException("Failed to read data, readPackets="+readPackets, response.code);
			}
			read = response.getCharacteristicsValue();
			// An empty value ends the loop even before endSeq is reached.
			if (read == null || read.length == 0) {
				// Nothing more to read
				break;
			}
			readPackets++;
			baos.write(read, 0, read.length);

			// acknowledge the packet
			byte[] acknowledge = BLEUtils.intToByteArray(1, 1);
			response = _taskManager.doGetActiveWrite(_cmndData,
					acknowledge);
			if (response.status != STATUS.SUCCESS) {
				throw new FlowException("Failed to read data, readPackets="+readPackets, response.code);
			}
			if(startSeq > -1){
				startSeq++;
			}
		} while (hasMoreData(read, endSeq));
		
		if (readPackets > 0) {

			byte[] readData = baos.toByteArray();

			// Data is stored only when its length is a whole number of 19-byte packets (3 packets
			// give 57 bytes). Any other length is not stored but still goes to
			// onDeviceSyncDataRead.
			if (readData.length % 19 == 0) {
				// Persist all packets read
				DataStoreManager.persistSyncData(_deviceAddress,BLEUtils.getEncodedData(readData), 
						String.valueOf(System.currentTimeMillis()), _appContext, _module);
			}
			
			_taskManager.onDeviceSyncDataRead(readData);
		}

		return readPackets;
	}


	protected void writeSequenceNumber(int seqNo) throws FlowException {
		// Sent as a 2-byte value, matching the 2 bytes readSequenceNumber decodes.
		byte[] startSeqData = BLEUtils.intToByteArray(seqNo, 2);
		SynchronousGattReadWrite.Response response = _taskManager.doGetActiveWrite(_cmndSeqNo, startSeqData);
		if (response.status != STATUS.SUCCESS) {
			throw new FlowException("Failed to read seq no", response.code);
		}
	}

	protected int readCurrentSequenceNumber() throws FlowException {
		return readSequenceNumber(_cmndSeqNo);
	}
	
	protected int readSequenceNumber(int command) throws FlowException {
		SynchronousGattReadWrite.Response response;
		response = _taskManager.doGetActiveRead(command);
		if (response.status != STATUS.SUCCESS) {
			throw new FlowException("Failed to read seq no", response.code);
		}
		byte[] seqNo = response.getCharacteristicsValue();
		// Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660. A reply shorter than 2 bytes throws
		// ArrayIndexOutOfBoundsException, not FlowException.
		return (seqNo[0] & 0xff) | ((seqNo[1] & 0xff) << 8);
	}



	
	protected boolean enablePeriodicNotification(){
		
		// Read-modify-write, so bits already set in the 4-byte notify value are kept.
		SynchronousGattReadWrite.Response response = _taskManager
				.doGattRead(BLEUuids.UUID128_GETACTIVE_NOTIFY);
		if (response.status != STATUS.SUCCESS) {
			GALogger.warning(LOG_TAG,
					"enableBatteryNotification: Failed to get notif value");
			return false;
		}
		byte[] value = response.getCharacteristicsValue();

		if (value == null || value.length != 4) {
			GALogger.warning(LOG_TAG,
					"enableBatteryNotification: The data in the NOTIFY characteristic should be 4 bytes long.");
			return false;
		}

		// Set bit5 in data
		value = setPeriodicNotificationBit(value);

		response = _taskManager
				.doGattWrite(BLEUuids.UUID128_GETACTIVE_NOTIFY, value);
		if (response.status != STATUS.SUCCESS) {
			GALogger.warning(LOG_TAG,
					"enableBatteryNotification: Failed to write notif value");
			return false;
		}
		_isNotifyEnabled = true;
		return _isNotifyEnabled;
	}
	
	
	/**
	 * 0x20 is bit 5 of the first byte; the array is changed in place and returned.
	 */
	private byte[] setPeriodicNotificationBit(byte[] value) {
		byte bitmask5 = 0x20;
		byte bitmask = bitmask5;
		// Set Bit5 of Byte1
		value[0] |= bitmask;
		return value;
	}

	
	/**
	 * Returns whether sync is complete or more data
	 * is present.
	 * The returned [boolean] value means that another
	 * round of data read is required or not
	 * 
	 * @param dataRead
	 * @param endSeq
	 * @return true, if another round of read is required
	 */
	private boolean hasMoreData(byte[] dataRead, int endSeq){
		// Bit 0 of byte 0 is the device's more-data flag, used only when no end is given.
		boolean hasMore = (dataRead[0] & 0x01) == 1;
		
		if(endSeq < 0){
			return hasMore;
		}

		// With an end given, the flag is ignored and reading goes on while the packet's own
		// sequence is below endSeq. With endSeq 60, packet 59 reads again and packet 60 stops, so
		// the end is inclusive.
		int currentSeq = readSequenceNumberByte(dataRead);
		if(currentSeq < endSeq){
			return true;
		}

		return false;
	}

	private int readSequenceNumberByte(byte[] data) {
		// Bytes 1 and 2 hold the packet sequence, little-endian; a packet shorter than 3 bytes
		// throws.
		return (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
	}
	
	
	/**
	 * Server reply to a mismatch upload, filled by instance from the JSON body. start and end
	 * default to 0 and entries to null; getAdjustedMissingPacketSets uses start and end only when
	 * entries is null.
	 */
	public static class TappOutofSyncData extends JSONAdapter{
		public static final int TYPE_PACKET = 1;
		public static final int TYPE_DAY = 2;
		
		public String type = "";
		
		public int start = 0;
		
		public int end = 0;

		public List<PacketSet> entries;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public List<PacketSet> getEntries() {
			return entries;
		}

		public void setEntries(List<PacketSet> entries) {
			this.entries = entries;
		}

		/**
		 * Always true, so any JSON that parses is used as it is.
		 */
		@Override
		public boolean isValid() {
			return true;
		}
		
		
	}
	
	/**
	 * Inclusive sequence range, with -1 for an unset bound: on 3..5, contains(5) is true and
	 * contains(6) is false.
	 */
	public static class PacketSet{
		public PacketSet(){
			
		}
		
		public PacketSet(int start, int end){
			this.start = start;
			this.end = end;
		}
		public int start = -1;
		public int end = -1;
		
		public boolean contains(int value){
			return (value >= this.start && value <= this.end);
		}
	}


	@Override
	public void interruptFlow() {
		// Not applicable for this flow
	}
	
	/**
	 * Not interruptible, which matches interruptFlow doing nothing.
	 */
	@Override
	public boolean isInterruptible() {
		return false;
	}
	
	@Override
	public void handleDisconnect(){
		// Makes the next trigger write the notify bit again.
		_isNotifyEnabled = false;
	}

	@Override
	public boolean isFLowInProgress() {
		return _isFlowInProgress.get();
	}


}
