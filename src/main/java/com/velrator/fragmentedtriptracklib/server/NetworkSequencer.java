/*
 * Runs network commands one at a time. Each request gets a rising transaction id and is filed in
 * one of four insertion-ordered maps chosen by its priority; index 0 is the most urgent. doRequest
 * files a command and starts it at once when no command is running, a data connection is flagged
 * and canRequest finds nothing ahead of it. The response listener built in commandToReq clears the
 * shared in-progress flag. It then drops the command on success or keeps it for a delayed retry on
 * failure, and calls flushPendingCommands to send the oldest entry of the first non-empty map.
 */
package com.velrator.fragmentedtriptracklib.server;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.helper.DebugToast;
import com.velrator.fragmentedtriptracklib.interfaces.OnGenericGetSimpleServerDataResponse;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class NetworkSequencer {

	/**
	 * Zero from doRequest means the command was started; the negative values give the reason it
	 * was held back, and in every case the command stays filed in its map.
	 */
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_ALREADY_IN_PIPE = -1;
	public static final int ERROR_HIGHER_PRIORITY_COMMAND_FOUND = -2;
	public static final int ERROR_SAME_PRIORITY_BUT_EARLIER_COMMAND_FOUND = -3;
	public static final int ERROR_CONDITIONS_NOT_MET = -4;
	public static final int ERROR_NO_DATA_CONNECTION = -5;
	public static final int ERROR_COMMAND_ALREADY_IN_PROGRESS = -6;

	// TASK ERRORS
	public static final int ERROR_TASK_PARSE_EXCEPTION_ERROR = -10;
	public static final int ERROR_TASK_IO_EXCEPTION_ERROR = -11;
	public static final int ERROR_TASK_EXCEPTION_ERROR = -12;
	public static final int ERROR_TASK_UNKNOWN_ERROR = -100;

	public enum Method {
		GET, POST
	}

	/**
	 * The wrapped value is used directly as an index into stacks, so it must stay within 0 to 3
	 * and match the order the maps are added in the constructor.
	 */
	public enum Priority {
		P_0(0), P_1(1), P_2(2), P_3(3);

		private Integer mPriority;

		private Priority(Integer val) {
			mPriority = val;
		}
	}

	/**
	 * Each command has a fixed priority and HTTP method. For example, REQ_USER_ID and
	 * REQ_CHECK_VERSION share P_0, so while either waits in map 0 every other command is held
	 * back.
	 */
	public enum Command {
		REQ_USER_ID(0, Priority.P_0, Method.GET), REQ_TRIP_ID(1,
				Priority.P_1, Method.GET), REQ_POINT_UPLOAD(2, Priority.P_2,
				Method.GET), REQ_TRIP_UPDATE(3, Priority.P_2, Method.GET), REQ_USER_UPDATE(
				4, Priority.P_2, Method.GET), REQ_DELETE_TRIPS(5,
				Priority.P_1, Method.GET), REQ_TRIP_LIST(6, Priority.P_3,
				Method.GET), REQ_ASSIGN_FOLLOWERS(7, Priority.P_3, Method.GET), REQ_CHECK_VERSION(
				8, Priority.P_0, Method.GET), REQ_POST_MESSAGE(9,
				Priority.P_2, Method.POST), REQ_LOGIN_STATS(10, Priority.P_3,
				Method.GET);

		private Integer mValue;
		private Priority mPriority;
		private Method mMethod;

		private Command(Integer val, Priority priority, Method method) {
			mValue = val;
			mPriority = priority;
			mMethod = method;
		}

		Integer getPriorityValue() {
			return mPriority.mPriority;
		}

		Integer getValue() {
			return mValue;
		}

		Method getMethod() {
			return mMethod;
		}
	}

	public int cmdId = 0;
	LinkedHashMap<Integer, NetworkCommand> commandStack_p0 = new LinkedHashMap<Integer, NetworkCommand>();
	LinkedHashMap<Integer, NetworkCommand> commandStack_p1 = new LinkedHashMap<Integer, NetworkCommand>();
	LinkedHashMap<Integer, NetworkCommand> commandStack_p2 = new LinkedHashMap<Integer, NetworkCommand>();
	LinkedHashMap<Integer, NetworkCommand> commandStack_p3 = new LinkedHashMap<Integer, NetworkCommand>();

	/**
	 * Indexed by priority value. Since each map keeps insertion order and transaction ids only
	 * rise, the first key of a map is its oldest command.
	 */
	Vector<LinkedHashMap<Integer, NetworkCommand>> stacks = new Vector<LinkedHashMap<Integer, NetworkCommand>>();
	private final int STACK_COUNT ;
	private Context mContext;
	private boolean mIsWifiConnected = false;
	private boolean mIsMobileConnected = false;
	/**
	 * Next transaction id, starting at 1 and advanced inside the synchronized doRequest; ids key
	 * the maps and tie a response back to its entry.
	 */
	private Integer mTid = 1;
	/**
	 * Time of construction, then of the latest doRequest call, in milliseconds since the epoch.
	 */
	private Long mLastTs = new Date().getTime();
	/**
	 * Set when a request task is started and cleared by either listener callback; it keeps at most
	 * one command in flight.
	 */
	private boolean mIsCommandInProgress = false;

	/**
	 * Maps are added in priority order so that stacks.get(n) is the map for priority value n;
	 * STACK_COUNT is read from the list afterward.
	 */
	public NetworkSequencer(Context context) {
		mContext = context;
		stacks.add(commandStack_p0);
		stacks.add(commandStack_p1);
		stacks.add(commandStack_p2);
		stacks.add(commandStack_p3);
		STACK_COUNT = stacks.size();
	}

	/**
	 * Both flags start false, so until a setter reports a bearer every doRequest only queues and
	 * every flush is on hold.
	 */
	public boolean isDataConnectionAvailable() {
		return mIsMobileConnected || mIsWifiConnected;
	}

	public boolean isWifiConnected() {
		return mIsWifiConnected;
	}

	public void setWifiConnected(Boolean isWifiConnected) {
		mIsWifiConnected = isWifiConnected;
	}

	public boolean isMobileConnected() {
		return mIsMobileConnected;
	}

	public void setMobileConnected(Boolean isMobileConnected) {
		mIsMobileConnected = isMobileConnected;
	}

	/**
	 * Can process the command
	 * 
	 * @param nc
	 * @return ERROR_NO_ERROR if the command can be processed, otherwise the reason why not.
	 */
	public int canRequest(NetworkCommand nc) {

		// Checks run in order: the pipe flag, the command's own condition, emptiness of every more
		// urgent map, then the command's own map. For example, a P_2 command passes only if maps 0
		// and 1 are empty.
		int canRequest = ERROR_NO_ERROR;

		if (nc.isInPipes()) {
			canRequest = ERROR_ALREADY_IN_PIPE;
		} else {

			boolean condition = nc.isConditionOk();

			if (condition) {
				// --------------------------------------------------------
				// Must wait for higher priority than yourself
				// --------------------------------------------------------
				int priority = nc.getCommand().getPriorityValue();
				// Verify that higher priority stacks are empty
				for (int i = 0; i < priority; i++) {
					LinkedHashMap<Integer, NetworkCommand> stack = stacks
							.get(i);
					int size = stack.size();
					if (size > 0) {
						Log.w("triptrack", "Can not process command:"
								+ nc.getCommand().toString()
								+ ", higher priority stack not empty");
						canRequest = ERROR_HIGHER_PRIORITY_COMMAND_FOUND;
						return canRequest;
					}
				}
				// --------------------------------------------------------
				// Must wait for command with same priority in stack
				// --------------------------------------------------------
				LinkedHashMap<Integer, NetworkCommand> stack = stacks
						.get(priority);

				// A non-empty own map is still accepted when it holds this command's transaction
				// id, which is so whenever doRequest filed the command before calling here.
				if (stack.size() == 0) {
					Log.d("triptrack", "Command "
							+ nc.getCommand().toString()
							+ " will be processed soon");
					// the stack is empty, it will be processed soon
				} else {
					// The stack was not empty. But the current command was the
					// one in
					// progress. Try again (Can happen only if a flush is
					// pending)
					if (stack.get(nc.getTransactionId()) != null) {
						Log.d("triptrack",
								"Command "
										+ nc.getCommand().toString()
										+ " was alreay in stack. Try again now (must be a flush pending)");
					} else {

						Log.d("triptrack",
								"Can not process command:"
										+ nc.getCommand().toString()
										+ ", current stack is not empty (size is "
										+ stack.size() + ")");
						canRequest = ERROR_SAME_PRIORITY_BUT_EARLIER_COMMAND_FOUND;
					}
				}
			} else {
				// The Network value is only logged; this branch is reached solely through the
				// command's own condition.
				Log.w("triptrack", "Cannot process command:"
						+ nc.getCommand().toString() + ", Network="
						+ isDataConnectionAvailable() + ", cond=" + condition);
				canRequest = ERROR_CONDITIONS_NOT_MET;
			}
		}

		return canRequest;

	}

	public int flushPendingCommands() {
		int error = ERROR_NO_ERROR;
		// The bearer is checked before the in-flight flag, so with no connection the result is
		// ERROR_NO_DATA_CONNECTION even while a command runs.
		if (!isDataConnectionAvailable()) {
			DebugToast.makeAndShow(mContext, "Flush is on hold, because no connection", Toast.LENGTH_SHORT);
			error = ERROR_NO_DATA_CONNECTION;
		} else if (mIsCommandInProgress) {
			DebugToast.makeAndShow(mContext, "Command already in progress, aborting flush", Toast.LENGTH_SHORT);
			error = ERROR_COMMAND_ALREADY_IN_PROGRESS;
		}
		else {
			// Only the oldest entry of the first non-empty map is tried, and the loop breaks
			// whether it starts or is refused, so less urgent maps wait. With all maps empty the
			// result stays ERROR_NO_ERROR and nothing is sent.
			for (int i = 0; i < STACK_COUNT; i++) {
				LinkedHashMap<Integer, NetworkCommand> stack = stacks.get(i);
	
				if (stack.size() > 0) {
					Integer k = getFirstKey(stack);
					NetworkCommand nc = stack.get(k);
					error = canRequest(nc);
					if (error == ERROR_NO_ERROR) {
						// The flag is set before execute so a doRequest arriving meanwhile queues
						// instead of starting a second task.
						mIsCommandInProgress = true;
						
						nc.setInPipes(true);
						GenericGetSimpleServerDataReq req = commandToReq(nc);
						GenericGetSimpleServerDataAsyncTask genericServerQuery = new GenericGetSimpleServerDataAsyncTask();
						genericServerQuery.execute(req);
						break;
	
					}
					else {
						Log.w("triptrack", "Can't process command "+nc.getCommand().toString()+", error="+error);
						break;
					}
				}
			}
		}
		return error;
	}

	public synchronized int doRequest(NetworkCommand nc) {

		mLastTs = new Date().getTime();
		int error = ERROR_NO_ERROR;

		// Get transaction id
		Integer tid = mTid;
		mTid++;
		nc.setTransactionId(tid);
		// Put it into the right queue
		int p = nc.getCommand().getPriorityValue();
		LinkedHashMap<Integer, NetworkCommand> stack = stacks.get(p);
		stack.put(nc.getTransactionId(), nc);
		// While another command runs this returns at once, leaving the new one for the flush that
		// follows that response.
		if (mIsCommandInProgress) {
			error = ERROR_COMMAND_ALREADY_IN_PROGRESS;
		} else {

			if (isDataConnectionAvailable()) {
				error = canRequest(nc);
				if (error == ERROR_NO_ERROR) {
					nc.setInPipes(true);
					mIsCommandInProgress = true;

					GenericGetSimpleServerDataReq req = commandToReq(nc);
					GenericGetSimpleServerDataAsyncTask genericServerQuery = new GenericGetSimpleServerDataAsyncTask();
					genericServerQuery.execute(req);
				} else if (error == ERROR_ALREADY_IN_PIPE) {

					String errorString = ("Command to process is already in the pipe, wiating for response "
							+ nc.getCommand().name() + ", error=" + error);
					DebugToast.makeAndShow(mContext,
							errorString, Toast.LENGTH_SHORT);
					Log.w("triptrack", errorString);
				} else if (error == ERROR_COMMAND_ALREADY_IN_PROGRESS) {
					// DO NOTHING
				} else {
					String errorString = ("Condition not set for "
							+ nc.getCommand().name() + ", error=" + error);
					DebugToast.makeAndShow(mContext,
							errorString, Toast.LENGTH_SHORT);
					Log.w("triptrack", errorString);
					
					// The command was refused for priority or condition, so the flush may start an
					// older or more urgent command instead.
					flushPendingCommands();
				}
			} else {
				// No connexion, the command stays in its stack
				error = ERROR_NO_DATA_CONNECTION;
				String errorString = ("No nt, command added to stack waiting for valid bearer");
				DebugToast.makeAndShow(mContext,
						errorString, Toast.LENGTH_SHORT);
			}
			notifyDebug();
		}
		return error;
	}

	/**
	 * Uses the same priority index and transaction id the command was filed with; removing an
	 * absent id, such as after clearAllStacks, changes nothing.
	 */
	private void removeCommand(NetworkCommand nc) {
		int p = nc.getCommand().getPriorityValue();
		LinkedHashMap<Integer, NetworkCommand> stack = stacks.get(p);
		stack.remove(nc.getTransactionId());
		notifyDebug();
	}

	private GenericGetSimpleServerDataReq commandToReq(NetworkCommand nc) {

		// The hook runs before getUrl is read, so anything it sets on the command is in place when
		// the URL is taken.
		if (nc.getOnPreExecute() != null) {
			nc.getOnPreExecute().onPreExecute(nc);
		}

		String url = nc.getUrl();

		GenericGetSimpleServerDataReq req = new GenericGetSimpleServerDataReq(
				url, new OnGenericGetSimpleServerDataResponse() {

					@Override
					public void onReponseSuccess(String response,
							NetworkCommand nc) {
						Log.d("triptrack",
								"Success processing command: "
										+ nc.getCommand().toString());

						// Remove current command from stack
						mIsCommandInProgress = false;
						// The flag is cleared and the entry removed before the success callback
						// and the flush, so the flush cannot pick this command again and a request
						// made inside the callback is not refused as in progress.
						removeCommand(nc);

						// Fire success event
						nc.getOnResponse().success(response);

						// Check for other pending commands to do
						flushPendingCommands();
						notifyDebug();

					}

					@Override
					public void onReponseFailure(int errorCode,
							String response, NetworkCommand nc) {
						Log.w("triptrack", "Error:"+nc.getCommand().toString()+" Error code=" + errorCode + " " + response);
						
						// The command stays in its stack with the pipe flag cleared, so the flush
						// below tries it again if it is still the oldest entry of the first
						// non-empty stack. It waits longer after each failed try, as the service's
						// retries do.
						mIsCommandInProgress = false;

						// Clearing the pipe flag lets canRequest accept this command again; left
						// set, the flush would stop at it with ERROR_ALREADY_IN_PIPE.
						nc.incrementTry();
						nc.setInPipes(false);
						nc.getOnResponse().error(errorCode, response);

						DebugToast.makeAndShow(mContext,
								"Naughty network error, code=" + errorCode, Toast.LENGTH_LONG);

						// The no-argument Handler posts to the looper of the thread running this
						// callback. The delay index is the try count capped at the array length,
						// minus one: a count of 2 uses the second entry and any count past the end
						// reuses the last, in seconds times 1000.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								flushPendingCommands();
							}
						}, Const.RETRY_DELAYS_SECONDS[Math.min(nc.getTry(), Const.RETRY_DELAYS_SECONDS.length) - 1] * 1000);

						notifyDebug();

					}
				});
		req.setNetworkCommand(nc);
		req.setTransactionId(nc.getTransactionId());
		req.setContext(mContext);
		return req;
	}

	/**
	 * Empties every map but leaves the in-flight flag and transaction counter unchanged, so a
	 * running request still reaches its callback.
	 */
	public void clearAllStacks() {
		int i = 0;
		for (LinkedHashMap<Integer, NetworkCommand> stack : stacks) {

			if (!stack.isEmpty()) {
				stack.clear();
			}
			i++;
		}
	}

	/**
	 * Get the first key of a Linked hash map
	 * 
	 * @param stack
	 * @return the first key, or null if the map is empty
	 */
	public Integer getFirstKey(LinkedHashMap<Integer, NetworkCommand> stack) {
		// Reads one key from the ordered key set; on an empty map next throws, the exception is
		// swallowed and null is returned.
		Integer lastKey = null;
		try {
			Iterator<Integer> keys = stack.keySet().iterator();
			lastKey = keys.next();
		} catch (Exception e) {
		}
		return lastKey;
	}

	/**
	 * Walks the whole key set to reach the newest entry, the one with the highest transaction id;
	 * an empty map gives null as in getFirstKey.
	 */
	public Integer getLastKey(LinkedHashMap<Integer, NetworkCommand> stack) {
		Integer lastKey = null;
		try {
			Iterator<Integer> keys = stack.keySet().iterator();
			lastKey = keys.next();
			while (keys.hasNext()) {
				lastKey = keys.next();
			}
		} catch (Exception e) {
		}
		return lastKey;
	}
	/**
	 * Only the map for the command's own priority is scanned, since doRequest files every command
	 * there; null entries and null commands are skipped.
	 */
	public boolean hasCommand(Command command) {
		boolean hasCommand = false;
		int p = command.getPriorityValue();
		LinkedHashMap<Integer, NetworkCommand> stack = stacks.get(p);
		Iterator<Integer> keys = stack.keySet().iterator();

		while (keys.hasNext()) {
			NetworkCommand nc = stack.get(keys.next());
			if (nc == null)
				continue;
			Command currentCommand = nc.getCommand();
			if (currentCommand == null)
				continue;
			if (currentCommand.equals(command)) {
				hasCommand = true;
				break;
			}
		}

		return hasCommand;
	}
	
	
	private void notifyDebug() {

	}

	public long getLastTs() {

		return mLastTs;
	}

	/**
	 * Get a debug string of the current stacks size :
	 * total = p0 + p1 + p2 + p3
	 * @return
	 */
	public String getStacksStatus() {
		// Appends the per-map counts in priority order, then prepends the total; maps holding 0,
		// 1, 2 and 0 commands give "3 = 0 + 1 + 2 + 0".
		StringBuilder sb = new StringBuilder();
		int size = 0;
		for (int i = 0; i < STACK_COUNT; i++) {

			LinkedHashMap<Integer, NetworkCommand> stack = stacks
					.get(i);
			size += stack.size();
			sb.append(stack.size());
			if (i < STACK_COUNT - 1) {
				sb.append(" + ");
				}
				

		}
		
		sb.insert(0, size +" = ");
		return sb.toString();
	}

}
