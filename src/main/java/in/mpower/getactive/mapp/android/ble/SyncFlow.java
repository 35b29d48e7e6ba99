/*
 * Drives a sync with a BLE device as a step-by-step state machine: each getNextTask call takes the
 * result of the previous GATT operation and returns the next operation to perform, or null when
 * the flow ends. Progress lives in two fields, the current task and a step within it. A handler
 * that finishes its task advances the task, resets the step and returns null, and getNextTask then
 * recurses to issue the new task's first request. The usual order is: enable notifications
 * (skipped until a disconnect once done), read the sequence number, write it back, read data
 * packets repeatedly, store the data and request an upload, then set the device clock. When the
 * out-of-sync status has been set from outside, an available-sequence check replaces the plain
 * read to pick the starting sequence, and packets are read up to an expected end sequence.
 */
package in.mpower.getactive.mapp.android.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.ble.BLEConstants.FLOW_TYPE;
import in.mpower.getactive.mapp.android.ble.BLEConstants.TASK_TYPE;
import in.mpower.getactive.mapp.android.ble.BLEDeviceManager.FlowResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the sync flow: notification enable, sequence number exchange, data sync and time setting.
 */
@SuppressLint("NewApi")
public class SyncFlow implements IFlow {
	static final int STATUS_NO_STATUS = -1;
	static final int STATUS_INITIATED = 100;

	// intermediate status for Notifications related
	static final int STATUS_ONGOING_NI_1 = 401;
	/**
	 * Along with NI_1, these values serve as the step markers inside every task handler, not only
	 * the notification one.
	 */
	static final int STATUS_ONGOING_NI_2 = 402;
	static final int STATUS_ONGOING_NI_3 = 403;
	static final int STATUS_ONGOING_NI_4 = 404;

	// Intermediate status for flow status started from beginning related
	static final int STATUS_ONGOING_I_1 = 201;
	static final int STATUS_ONGOING_I_2 = 202;

	static final int TASK_NO_TASK = -1;
	static final int TASK_NOTIFICATION_ENABLE = 1;
	static final int TASK_SEQ_NUM_READ = 2;
	static final int TASK_SEQ_NUM_WRITE = 3;
	static final int TASK_SYNC_DATA = 4;
	static final int TASK_POST_DATA_TO_SERVER = 5;
	static final int TASK_AVAILABLE_SEQ_NUM = 6;

	//this task sets time in the device
	static final int TASK_SET_TIME = 7;

	/**
	 * _currentTask picks the handler and _taskStatus the step within it; STATUS_NO_STATUS means
	 * the task's first request has not been issued yet, which is the condition that makes
	 * getNextTask recurse.
	 */
	private int _currentTask = TASK_NO_TASK;
	private int _taskStatus = STATUS_NO_STATUS;

	/**
	 * Set to INITIATED when a flow starts from TASK_NO_TASK and cleared by resetFlow.
	 */
	private int _flowStatus = STATUS_NO_STATUS;

	/**
	 * Survives resetFlow, so later flows on the same connection skip the notification task; only
	 * handleDisconnect clears it.
	 */
	private boolean _isNotifyEnabled = false;

	/**
	 * Bytes written back to FFF2 by the sequence-number write task, taken either from the device's
	 * read or from the available-sequence comparison.
	 */
	private byte[] _readSequenceNumber;

	/**
	 * Accumulates every accepted packet of the current sync, in arrival order, until it is
	 * persisted.
	 */
	private ByteArrayOutputStream _syncData = new ByteArrayOutputStream();

	/**
	 * Both are parsed from the last packet; hasMoreData uses one or the other depending on the
	 * out-of-sync status.
	 */
	private boolean _hasMoreData = false;
	private int _lastReadSeqNum = -1;

	private String _deviceAddress;

	/**
	 * Set from outside through setOutOfSyncFlowStatus; the start and end bound which sequence
	 * numbers the out-of-sync path asks for.
	 */
	private AtomicInteger _outOfsyncFlowStatus = new AtomicInteger(BLEConstants.IN_SYNC);
	private AtomicInteger _outOfSyncFlowExpectedStartSequence = new AtomicInteger(-1);
	private AtomicInteger _outOfSyncFlowExpectedEndSequence = new AtomicInteger(-1);
	/**
	 * Set when the device's available sequence lies above the expected start; reported once on the
	 * upload response as _isOutOfSyncForced and then cleared.
	 */
	private boolean _force = false;
	private boolean _missingChunkNotAvailable = false;

	private Context _appContext = null;

	/**
	 * The context and address are handed to DataStoreManager when stored sync data is cleared or
	 * persisted.
	 */
	public SyncFlow(Context p_appContext, String p_deviceAddress) {
		_appContext = p_appContext;
		_deviceAddress = p_deviceAddress;
	}

	/**
	 * p_lastCharacteristic and p_lastTaskStatus describe the operation returned by the previous
	 * call; a FAILED status sends the active handler down its failure path. A non-null return is
	 * the next GATT operation to run; null ends the flow.
	 */
	@Override
	public FlowResponse getNextTask(BluetoothGattCharacteristic p_lastCharacteristic, int p_lastTaskStatus) {
		FlowResponse response = null;

		switch (_currentTask) {
		case TASK_NO_TASK:
			_flowStatus = STATUS_INITIATED;
			// Notifications are enabled once per connection; afterwards the flow starts at the
			// sequence step, using the available-sequence check instead when out of sync.
			if (!_isNotifyEnabled) {
				_currentTask = TASK_NOTIFICATION_ENABLE;
				response = handleNotificationEnable(p_lastCharacteristic, p_lastTaskStatus);
			} else {
				if (_outOfsyncFlowStatus.get() == BLEConstants.OUT_OF_SYNC) {
					_currentTask = TASK_AVAILABLE_SEQ_NUM;
					response = handleTaskAvailableSequenceNumberRead(p_lastCharacteristic, p_lastTaskStatus);
				} else {
					_currentTask = TASK_SEQ_NUM_READ;
					response = handleTaskSequenceNumberRead(p_lastCharacteristic, p_lastTaskStatus);
				}
			}
			break;

		case TASK_NOTIFICATION_ENABLE:
			response = handleNotificationEnable(p_lastCharacteristic, p_lastTaskStatus);
			break;

		case TASK_SEQ_NUM_READ:
			response = handleTaskSequenceNumberRead(p_lastCharacteristic, p_lastTaskStatus);
			break;

		case TASK_SEQ_NUM_WRITE:
			response = handleTaskSequenceNumberWrite(p_lastCharacteristic, p_lastTaskStatus);

			break;

		case TASK_AVAILABLE_SEQ_NUM:
			response = handleTaskAvailableSequenceNumberRead(p_lastCharacteristic, p_lastTaskStatus);
			break;

		case TASK_SYNC_DATA:
			response = handleTaskSync(p_lastCharacteristic, p_lastTaskStatus);
			break;

		case TASK_SET_TIME:
			response = setTimeInDevice(p_lastCharacteristic, p_lastTaskStatus);
			break;

		default:
			break;
		}

		// A handler that just finished its task has moved _currentTask on and left the step at
		// NO_STATUS, so this recursion issues the next task's first request with the same inputs.
		// Example: notification step NI_2 sets TASK_SEQ_NUM_READ and returns null, and the
		// recursive call returns the COMMAND_SEQ_NO write. After handleFail the task is NO_TASK,
		// so no recursion happens.
		if (_currentTask != TASK_NO_TASK && _taskStatus == STATUS_NO_STATUS) {
			response = getNextTask(p_lastCharacteristic, p_lastTaskStatus);
		}
		// Null here means the flow ended, by completion or through handleFail, so per-flow state
		// is dropped before returning.
		if (response == null) {
			this.resetFlow();
		}
		return response;
	}

	/**
	 * Clears the task, step, read sequence and buffered packets, but leaves _isNotifyEnabled,
	 * _force, the last-packet fields and the out-of-sync status and bounds as they are.
	 */
	public void resetFlow() {
		_taskStatus = STATUS_NO_STATUS;
		_currentTask = TASK_NO_TASK;
		_readSequenceNumber = null;
		_flowStatus = STATUS_NO_STATUS;
		if (_syncData != null) {
			try {
				_syncData.close();
			} catch (IOException e) {
				// ignore
			}
		}
		// Closing a ByteArrayOutputStream does not discard its contents, so a fresh stream is what
		// makes the next sync start empty.
		_syncData = new ByteArrayOutputStream();
	}

	/**
	 * Besides resetting, forgets the notification state so the next flow enables notifications
	 * again.
	 */
	@Override
	public void handleDisconnect() {
		resetFlow();
		_isNotifyEnabled = false;
	}

	/**
	 * Four steps on FFF3: request notify, read its value, write it back with bit 0x20 set, then
	 * confirm the write. A wrong characteristic, a missing value or a length other than 4 ends the
	 * flow through handleFail.
	 */
	private FlowResponse handleNotificationEnable(BluetoothGattCharacteristic p_lastCharacteristic, int p_lastTaskStatus) {
		FlowResponse response = new FlowResponse();

		if (p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_FAILED) {
			response = this.handleNotificationTaskFail();
		} else {
			switch (_taskStatus) {
			case STATUS_NO_STATUS:
				response._task = TASK_TYPE.NOTIFY;
				response._characUuid = "F000FFF3-0451-4000-B000-000000000000";
				response._enableNotify = true;
				_taskStatus = STATUS_INITIATED;
				return response;
			case STATUS_INITIATED:
				response._task = TASK_TYPE.READ_CHARAC;
				response._characUuid = "F000FFF3-0451-4000-B000-000000000000";
				_taskStatus = STATUS_ONGOING_NI_1;
				return response;
			case STATUS_ONGOING_NI_1:
				if (p_lastCharacteristic != null
						&& !"F000FFF3-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic
								.getUuid().toString())) {
					response = handleNotificationTaskFail();
					return response;
				} else if (p_lastCharacteristic == null) {
					response = handleNotificationTaskFail();
					return response;
				}
				byte[] readData = p_lastCharacteristic.getValue();
				if (readData == null || (readData != null && readData.length != 4)) {
					response = handleNotificationTaskFail();
					return response;
				}
				byte[] writeData = setBatteryNotificationBit(readData);

				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF3-0451-4000-B000-000000000000";
				response._writeData = writeData;
				_taskStatus = STATUS_ONGOING_NI_2;
				return response;

			case STATUS_ONGOING_NI_2:
				if (p_lastCharacteristic != null
						&& !"F000FFF3-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic
								.getUuid().toString())) {
					response = handleNotificationTaskFail();
					return response;
				}
				// The next task depends on the out-of-sync status at this moment; break leaves the
				// switch so null is returned and getNextTask recurses into that task.
				_isNotifyEnabled = true;
				if (_outOfsyncFlowStatus.get() == BLEConstants.OUT_OF_SYNC) {
					_currentTask = TASK_AVAILABLE_SEQ_NUM;
					_taskStatus = STATUS_NO_STATUS;
				} else {
					_currentTask = TASK_SEQ_NUM_READ;
					_taskStatus = STATUS_NO_STATUS;
				}
				break;
			}
		}
		return null;
	}

	/**
	 * sets the bit for battery notification
	 */
	private byte[] setBatteryNotificationBit(byte[] lastReadValue) {
		BLEUtils.printByteArray(lastReadValue);

		int count = lastReadValue.length;
		// Masking with 0xDF clears bit 5 and OR-ing 0x20 sets it, so only that bit changes: 0x01
		// becomes 0x21 and 0x21 stays 0x21. The passed array is modified in place and returned;
		// index 3 needs at least four bytes, which the caller checks.
		lastReadValue[3] = (byte) ((lastReadValue[3] & (byte) 0xDF) | 0x20);
		BLEUtils.printByteArray(lastReadValue);
		return lastReadValue;
	}

	private FlowResponse handleNotificationTaskFail() {
		return this.handleFail();
	}

	/**
	 * Writes COMMAND_SEQ_NO to FFF1, reads FFF2, and keeps the read bytes for the write task that
	 * follows.
	 */
	private FlowResponse handleTaskSequenceNumberRead(BluetoothGattCharacteristic p_lastCharacteristic, int p_lastTaskStatus) {
		FlowResponse response = new FlowResponse();
		if (p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_FAILED) {
			response = handleTaskSequenceReadFail();
		} else {
			switch (_taskStatus) {
			case STATUS_NO_STATUS:
				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF1-0451-4000-B000-000000000000";
				response._writeData = BLEUtils.intToByteArray(BLEUuids.COMMAND_SEQ_NO, 2);
				_taskStatus = STATUS_INITIATED;
				return response;
			case STATUS_INITIATED:
				if (p_lastCharacteristic != null
						&& !"F000FFF1-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					Log.d("TRACE", Thread.currentThread().getName() + " - Not the desired characteristic");
					response = handleTaskSequenceReadFail();
					return response;
				}
				response._task = TASK_TYPE.READ_CHARAC;
				response._characUuid = "F000FFF2-0451-4000-B000-000000000000";
				_taskStatus = STATUS_ONGOING_NI_1;
				return response;
			case STATUS_ONGOING_NI_1:
				if (p_lastCharacteristic != null
						&& !"F000FFF2-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic
								.getUuid().toString())) {
					response = handleTaskSequenceReadFail();
					return response;
				}
				_readSequenceNumber = p_lastCharacteristic.getValue();
				BLEUtils.printByteArray(_readSequenceNumber);

				if (_outOfsyncFlowStatus.get() == BLEConstants.OUT_OF_SYNC) {
					// Little-endian 16-bit decode: bytes {0x34, 0x12} give 0x1234 = 4660. Setting
					// start and end to the same value makes hasMoreData stop once a packet
					// numbered at or above it arrives.
					int sequenceNum = (_readSequenceNumber[1] & 0xFF) << 8 | (_readSequenceNumber[0] & 0xFF);
					_outOfSyncFlowExpectedEndSequence.set(sequenceNum);
					_outOfSyncFlowExpectedStartSequence.set(sequenceNum);
				}

				_currentTask = TASK_SEQ_NUM_WRITE;
				_taskStatus = STATUS_NO_STATUS;
				break;
			}
		}
		return null;
	}

	/**
	 * Clears previously stored sync data for the device, asks the device through FFF1 and FFF2 for
	 * its available sequence, and compares that with the expected bounds to choose where the sync
	 * starts.
	 */
	private FlowResponse handleTaskAvailableSequenceNumberRead(BluetoothGattCharacteristic p_lastCharacteristic,
			int p_lastTaskStatus) {
		FlowResponse response = new FlowResponse();
		if (p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_FAILED) {
			response = this.handleFail();
		} else {
			switch (_taskStatus) {
			case STATUS_NO_STATUS:
				DataStoreManager.clearSyncData(_deviceAddress, _appContext);
				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF1-0451-4000-B000-000000000000";
				response._writeData = BLEUtils.intToByteArray(BLEUuids.COMMAND_AVAILABLE_SEQ_NO, 2);
				_taskStatus = STATUS_INITIATED;
				return response;
			case STATUS_INITIATED:
				if (p_lastCharacteristic != null
						&& !"F000FFF1-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					response = this.handleFail();
					return response;
				}
				response._task = TASK_TYPE.READ_CHARAC;
				response._characUuid = "F000FFF2-0451-4000-B000-000000000000";

				_taskStatus = STATUS_ONGOING_NI_1;
				return response;
			case STATUS_ONGOING_NI_1:
				if (p_lastCharacteristic != null
						&& !"F000FFF2-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic
								.getUuid().toString())) {
					response = this.handleFail();
					return response;
				}

				int expectedSeqNumStart = _outOfSyncFlowExpectedStartSequence.get();
				int expectedSeqNumEnd = _outOfSyncFlowExpectedEndSequence.get();
				byte[] availableSeqBytes = p_lastCharacteristic.getValue();

				int availableSeqNum = (availableSeqBytes[1] & 0xFF) << 8 | (availableSeqBytes[0] & 0xFF);

				// Example with start 10 and end 20: available 25 takes this branch, 15 takes the
				// next one and the sync starts at 15, and 5 falls to the last one and the sync
				// starts at 10.
				if (availableSeqNum > expectedSeqNumEnd) // no missing chunks are present
				{
					_force = true;
					// Goes through the plain sequence read instead; since the status is still
					// OUT_OF_SYNC, that read replaces both bounds with the device's current
					// sequence.
					_currentTask = TASK_SEQ_NUM_READ;
					_taskStatus = STATUS_NO_STATUS;
					return null;
				} else if (availableSeqNum > expectedSeqNumStart) // some missing chunk are present
				{
					_readSequenceNumber = availableSeqBytes; // set the missing sequence existing on the device
					_force = true;
				}
				else
				{
					// When the available value is at or below the expected start, the expected
					// start itself is requested and the sync is not reported as forced.
					_readSequenceNumber = BLEUtils.intToByteArray(expectedSeqNumStart, 2);
					_force = false;
				}
				BLEUtils.printByteArray(_readSequenceNumber);

				_currentTask = TASK_SEQ_NUM_WRITE;
				_taskStatus = STATUS_NO_STATUS;

				break;
			}
		}
		return null;
	}

	private FlowResponse handleTaskSequenceReadFail() {
		return handleFail();
	}

	/**
	 * Writes COMMAND_SEQ_NO to FFF1, then writes _readSequenceNumber to FFF2, then moves to the
	 * data task.
	 */
	private FlowResponse handleTaskSequenceNumberWrite(BluetoothGattCharacteristic p_lastCharacteristic, int p_lastTaskStatus) {
		FlowResponse response = new FlowResponse();
		if (p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_FAILED) {
			response = handleTaskSequenceWriteFail();
		} else {
			switch (_taskStatus) {
			case STATUS_NO_STATUS:
				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF1-0451-4000-B000-000000000000";
				response._writeData = BLEUtils.intToByteArray(BLEUuids.COMMAND_SEQ_NO, 2);
				_taskStatus = STATUS_INITIATED;
				return response;

			case STATUS_INITIATED:
				if (p_lastCharacteristic != null
						&& !"F000FFF1-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					response = handleTaskSequenceWriteFail();
					return response;
				}
				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF2-0451-4000-B000-000000000000";
				// Filled by whichever task ran before: the device's own value on the plain path,
				// or the chosen start on the out-of-sync path.
				response._writeData = this._readSequenceNumber;
				_taskStatus = STATUS_ONGOING_NI_1;
				return response;
			case STATUS_ONGOING_NI_1:
				if (p_lastCharacteristic != null
						&& !"F000FFF2-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					response = handleTaskSyncFail();
					return response;
				}
				_currentTask = TASK_SYNC_DATA;
				_taskStatus = STATUS_NO_STATUS;
				break;
			}
		}
		return null;
	}

	private FlowResponse handleTaskSequenceWriteFail() {
		return this.handleFail();
	}

	/**
	 * Each packet takes five steps: write COMMAND_DATA to FFF1, read a packet from FFF2, write
	 * COMMAND_DATA_ACKNOWLEDGE to FFF1, write the single byte 0x01 to FFF2, then loop for another
	 * packet or persist and request an upload. Failures go to handleTaskSyncFail so the clock is
	 * still set, but a FAILED status is carried by the recursion into setTimeInDevice and ends the
	 * flow there.
	 */
	private FlowResponse handleTaskSync(BluetoothGattCharacteristic p_lastCharacteristic, int p_lastTaskStatus) {
		FlowResponse response = new FlowResponse();
		if (p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_FAILED) {
			response = this.handleTaskSyncFail();
		} else {
			switch (_taskStatus) {
			case STATUS_NO_STATUS:
				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF1-0451-4000-B000-000000000000";
				response._writeData = BLEUtils.intToByteArray(BLEUuids.COMMAND_DATA, 2);
				_taskStatus = STATUS_INITIATED;
				return response;

			case STATUS_INITIATED:
				if (p_lastCharacteristic != null
						&& !"F000FFF1-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					response = this.handleTaskSyncFail();
					return response;
				}
				response._task = TASK_TYPE.READ_CHARAC;
				response._characUuid = "F000FFF2-0451-4000-B000-000000000000";

				_taskStatus = STATUS_ONGOING_NI_1;
				return response;

			case STATUS_ONGOING_NI_1:
				if (p_lastCharacteristic != null
						&& !"F000FFF2-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					response = this.handleTaskSyncFail();
					return response;
				}

				byte[] data = p_lastCharacteristic.getValue();

				// Only packets of exactly SYNC_DATA_PACKET_LENGTH are kept; anything else abandons
				// the sync without persisting and moves to time setting.
				if (data != null && data.length == BLEConstants.SYNC_DATA_PACKET_LENGTH) {
					BLEUtils.printPacket(data);
					_syncData.write(data, 0, data.length);

					_hasMoreData = readHasMoreDataByte(data);
					_lastReadSeqNum = readSequenceNumberByte(data);
					response._task = TASK_TYPE.WRITE_CHARAC;
					response._characUuid = "F000FFF1-0451-4000-B000-000000000000";
					response._writeData = BLEUtils.intToByteArray(BLEUuids.COMMAND_DATA_ACKNOWLEDGE, 2);
					_taskStatus = STATUS_ONGOING_NI_2;
					return response;
				}
				response = this.handleTaskSyncFail();
				return response;

			case STATUS_ONGOING_NI_2:
				if (p_lastCharacteristic != null
						&& !"F000FFF1-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					response = this.handleTaskSyncFail();
					return response;
				}
				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF2-0451-4000-B000-000000000000";
				response._writeData = BLEUtils.intToByteArray(0x01, 1);
				_taskStatus = STATUS_ONGOING_NI_3;
				return response;

			case STATUS_ONGOING_NI_3:
				if (p_lastCharacteristic != null
						&& !"F000FFF2-0451-4000-B000-000000000000".equalsIgnoreCase(p_lastCharacteristic.getUuid()
								.toString())) {
					response = this.handleTaskSyncFail();
					return response;
				}

				// Looping keeps _currentTask and resets the step, so the recursion in getNextTask
				// starts the next packet at once.
				if (hasMoreData()) {
					_currentTask = TASK_SYNC_DATA;
					_taskStatus = STATUS_NO_STATUS;
				} else {
					// The whole buffer is encoded and stored with the current time in
					// milliseconds, as a string, before the upload is requested.
					DataStoreManager.persistSyncData(_deviceAddress, BLEUtils.getEncodedData(_syncData.toByteArray()),
							String.valueOf(System.currentTimeMillis()), _appContext);

					try {
						_syncData.close();
						_syncData = null;
						_syncData = new ByteArrayOutputStream();
					} catch (IOException e) {
						// ignore
					}

					// The upload is returned as a task; the next call without a FAILED status
					// lands in NI_4 and moves on to time setting.
					response._task = TASK_TYPE.INET_UPLOAD;
					_taskStatus = STATUS_ONGOING_NI_4;

					if (this._outOfsyncFlowStatus.get() == BLEConstants.OUT_OF_SYNC) {
						response._isOutOfSync = true;
						if(_force)
						{
							response._isOutOfSyncForced = true;
							_force = false;
						}
						// IN_PROGRESS is not OUT_OF_SYNC, so the next flow takes the plain
						// sequence path and hasMoreData goes back to the device's flag.
						_outOfsyncFlowStatus.set(BLEConstants.OUT_OF_SYNC_IN_PROGRESS);
					}

					return response;
				}
				break;
			case STATUS_ONGOING_NI_4:
				_currentTask = TASK_SET_TIME;
				_taskStatus = STATUS_NO_STATUS;
				break;

			}
		}
		return null;

	}

	/**
	 * Normal mode follows the device's more-data bit. In out-of-sync mode that bit is ignored and
	 * reading continues while the last packet's number is below the expected end: with end 20, a
	 * packet numbered 18 continues and one numbered 20 stops.
	 */
	private boolean hasMoreData() {
		return (this._outOfsyncFlowStatus.get() != BLEConstants.OUT_OF_SYNC && _hasMoreData)
				|| (this._outOfsyncFlowStatus.get() == BLEConstants.OUT_OF_SYNC && _lastReadSeqNum < this._outOfSyncFlowExpectedEndSequence.get());
	}

	/**
	 * Writes COMMAND_RTC to FFF1, reads FFF2, writes COMMAND_RTC again, writes
	 * BLEUtils.getRTCTime() to FFF2, and once that write is confirmed ends the flow. Unlike the
	 * other handlers it goes from NO_STATUS straight to NI_1, and its final else covers NI_4.
	 */
	private FlowResponse setTimeInDevice(BluetoothGattCharacteristic p_charac, int p_lastTaskStatus) {
		FlowResponse response = new FlowResponse();
		if (p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_FAILED) {
			response = this.handleFail();
		} else if (_taskStatus == STATUS_NO_STATUS) {

			response._task = TASK_TYPE.WRITE_CHARAC;
			response._characUuid = "F000FFF1-0451-4000-B000-000000000000";
			response._writeData = BLEUtils.intToByteArray(BLEUuids.COMMAND_RTC, 2);
			_taskStatus = STATUS_ONGOING_NI_1;
		} else if (_taskStatus == STATUS_ONGOING_NI_1) {
			if (!"F000FFF1-0451-4000-B000-000000000000".equalsIgnoreCase(p_charac.getUuid().toString())) {
				response = this.handleFail();
			} else {
				response._task = TASK_TYPE.READ_CHARAC;
				response._characUuid = "F000FFF2-0451-4000-B000-000000000000";
				_taskStatus = STATUS_ONGOING_NI_2;
			}
		} else if (_taskStatus == STATUS_ONGOING_NI_2) {
			if (!"F000FFF2-0451-4000-B000-000000000000".equalsIgnoreCase(p_charac.getUuid().toString())) {
				response = this.handleFail();
			} else {
				byte[] value = p_charac.getValue();

				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF1-0451-4000-B000-000000000000";
				response._writeData = BLEUtils.intToByteArray(BLEUuids.COMMAND_RTC, 2);
				_taskStatus = STATUS_ONGOING_NI_3;
			}
		} else if (_taskStatus == STATUS_ONGOING_NI_3) {
			if (!"F000FFF1-0451-4000-B000-000000000000".equalsIgnoreCase(p_charac.getUuid().toString())) {
				response = this.handleFail();
			} else {
				// WRITE RTC VALUE

				response._task = TASK_TYPE.WRITE_CHARAC;
				response._characUuid = "F000FFF2-0451-4000-B000-000000000000";
				response._writeData = BLEUtils.getRTCTime();
				_taskStatus = STATUS_ONGOING_NI_4;
			}
		} else {
			if (!"F000FFF2-0451-4000-B000-000000000000".equalsIgnoreCase(p_charac.getUuid().toString())) {
				response = this.handleFail();
			} else {
				// Returning null with NO_TASK makes getNextTask reset the flow; the next call
				// starts over, skipping notifications while _isNotifyEnabled holds.
				_currentTask = TASK_NO_TASK;
				_taskStatus = STATUS_NO_STATUS;
				response = null;
			}
		}

		return response;
	}

	private boolean readHasMoreDataByte(byte[] onHandData) {
		// Bit 0 of byte 0 is the more-data flag: 0x01 or 0x03 give true, 0x02 gives false.
		int moreDataByte = onHandData[0] & 0x01;
		return moreDataByte == 1;
	}

	private int readSequenceNumberByte(byte[] onHandData) {
		// Byte 1 is the low and byte 2 the high half of the packet number: bytes 1 and 2 of 0x05
		// and 0x01 give 0x0105 = 261.
		int sequenceNumber = (onHandData[2] & 0xFF) << 8 | (onHandData[1] & 0xFF);
		return sequenceNumber;
	}

	/**
	 * Gives up on the data but still sets the device clock, since the recursion in getNextTask
	 * starts TASK_SET_TIME right away.
	 */
	private FlowResponse handleTaskSyncFail() {
		_currentTask = TASK_SET_TIME;
		_taskStatus = STATUS_NO_STATUS;
		return null;
	}

	/**
	 * Ends the flow: with NO_TASK there is no recursion, so getNextTask returns null and calls
	 * resetFlow.
	 */
	private FlowResponse handleFail() {
		_currentTask = TASK_NO_TASK;
		_taskStatus = STATUS_NO_STATUS;
		return null;
	}

	@Override
	public boolean isInterruptible() {
		return false;
	}

	@Override
	public void interruptFlow() {

	}

	@Override
	public FLOW_TYPE getFlowType() {
		return FLOW_TYPE.SYNC;
	}

	/**
	 * The bounds are stored before the status, and these atomics act like volatile fields, so a
	 * thread that reads the new status also sees the new bounds. The status is checked at flow
	 * start, after notification enable and during the sync, so a change mid-flow affects later
	 * branches.
	 */
	public void setOutOfSyncFlowStatus(int p_outOfSyncStatus, int p_startSequence, int p_endSequence) {
		_outOfSyncFlowExpectedStartSequence.set(p_startSequence);
		_outOfSyncFlowExpectedEndSequence.set(p_endSequence);
		_outOfsyncFlowStatus.set(p_outOfSyncStatus);
	}

	public int getOutOfSyncFlowStatus() {
		return _outOfsyncFlowStatus.get();
	}

}
