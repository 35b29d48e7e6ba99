/*
 * Runs HTTP requests on a thread pool or directly, turning each one into a DownloadStatus that
 * holds the response code, headers, raw bytes and, optionally, a decoded value. Callers build a
 * DownloadRequest through its Builder and either post it with addTask or subscribe to
 * asObservable. With addTask, a DownloadTask runs download on the pool, retries failures according
 * to RetryOptions and finally calls the request's Callback. With asObservable, download runs once
 * per subscription on an RxJava io thread. A connectivity BroadcastReceiver, registered in
 * setContext, pauses the pool while offline, resumes it when the network returns and tells each
 * registered NWStateListener. The Context must be set before anything that reads network state or
 * builds default headers.
 */
package in.mpower.getactive.mapp.android.common.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthOptions;
import in.mpower.getactive.mapp.android.common.auth.UserTokenAuthOptions;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.IOUtils;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * One shared instance comes from getInstance. Further instances with their own pool come from
 * newInstance or the public constructor, and each instance keeps its own context, listener list
 * and receiver registration.
 */
public class DataDownloadManager {
	private static final String LOG_TAG = "DataDownloadManager";
	private static final int CONNECTION_TIMEOUT_MILLIS = 5000;
	private static final int SOCKET_TIMEOUT_MILLIS = 25000;

	private Context context;
	private LinkedList<NWStateListener> _nwStateListeners = new LinkedList<NWStateListener>();
	private ThreadPool _threadpool = null;
	/**
	 * Set once setContext has registered networkStateReceiver; setContext and close read it to
	 * decide whether there is a registration to undo.
	 */
	private boolean nwRecieverRegistered = false;
	/**
	 * True only for the singleton built by the private constructor; close returns early for it, so
	 * the shared pool and receiver stay alive.
	 */
	private boolean isDefault = false;

	/**
	 * A network that is still connecting counts as on, and no active network counts as off.
	 * context must already be set, since it is dereferenced here.
	 */
	public boolean isNetworkOn() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnectedOrConnecting()) {
			return false;
		} else {
			return true;
		}

	}
	public Context getContext() {
		return context;
	}

     public static DownloadRequest.Builder newDownloadRequestBuilder(String url, Callback callback) {
        return new DownloadRequest.Builder(url, callback);
     }

	/**
	 * Used only by Loader to build the shared instance. It delegates to the public constructor so
	 * the execute hook is installed, then marks the instance as the default.
	 */
	private DataDownloadManager() {
		this(ThreadPool.create("DDM", 3));
		isDefault = true;
	}
    private void setThreadpoolExecuteHook() {
        _threadpool.setExecuteHook(new ThreadPool.ExecuteHook() {
            @Override
            public void pre(Runnable task) {

            }

            @Override
            public void post(Runnable runnable) {

            }

            // Answers true for a DownloadTask whose request has no retry options or is marked
            // execute-or-fail, and false for any other runnable; these are exactly the requests
            // handleRetry never reschedules.
            @Override
            public boolean shouldOverideThreadpoolPause(Runnable runnable) {
                if(runnable instanceof DownloadTask) {
                    RetryOptions retryOptions = ((DownloadTask)runnable)._downloadRequest.getRetryOptions();
                    if(retryOptions == null) {
                        return true;
                    }
                    if(retryOptions.isExecuteOrFail()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
	/**
	 * Installs the execute hook on the given pool; the context stays null until setContext is
	 * called.
	 */
	public DataDownloadManager(ThreadPool threadpool) {

		this._threadpool = threadpool;
        setThreadpoolExecuteHook();
	}

	/**
	 * Copies the singleton's context, so setContext must already have run on getInstance(); with a
	 * null context, setContext here fails inside isNetworkOn. The new instance registers its own
	 * receiver, which close unregisters.
	 */
	public static DataDownloadManager newInstance(ThreadPool threadpool){
		DataDownloadManager ddm = new DataDownloadManager(threadpool);
		ddm.setContext(getInstance().context);
		return ddm;
	}

	/**
	 * Holder class: INSTANCE is created when Loader is first touched, on the first getInstance
	 * call, and class initialization makes that creation happen once.
	 */
	private static class Loader {
		static volatile DataDownloadManager INSTANCE = new DataDownloadManager();
	}

	public static DataDownloadManager getInstance() {
		return Loader.INSTANCE;
	}

	public void registerNWStateListener(NWStateListener listener) {
		if (!_nwStateListeners.contains(listener)) {
			_nwStateListeners.add(listener);
		}
	}

	public void removeNWStateListener(NWStateListener listener) {
		_nwStateListeners.remove(listener);
	}

	/**
	 * Clears listeners, unregisters the receiver from the current context and shuts the pool down
	 * with false, whereas shutDown passes true and also acts on the default instance.
	 */
	public void close() {
		if(isDefault){
			return; //this method should be called on the instance returned by newInstance() only
		}
		_nwStateListeners.clear();
		if(nwRecieverRegistered){
			context.unregisterReceiver(networkStateReceiver);
		}
		_threadpool.shutdown(false);
	}

	/**
	 * Swapping contexts moves the receiver: the registration on the old context is removed before
	 * registering on the new one, so each instance holds one registration.
	 */
	public void setContext(Context c) {
		Context oldContext = this.context;
		this.context = c;

        // Pauses the pool immediately when offline; nothing here resumes it when online, which is
        // left to networkStateReceiver.
        if(!isNetworkOn()) {
			GALogger.info(LOG_TAG, "SetContext. Network not available. Pausing the thread");
            _threadpool.pause();
        }

        synchronized(this){
        	if(nwRecieverRegistered){
        		oldContext.unregisterReceiver(networkStateReceiver);
        	}
            context.registerReceiver(networkStateReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            nwRecieverRegistered = true;
        }

	}

	public boolean shutDown() {
		if (_threadpool != null) {
			_threadpool.shutdown(true);
		}
		return true;
	}
	/**
	 * The request runs later on a pool thread, and its callback, if any, is called from that
	 * thread after the final attempt.
	 */
	public void addTask(DownloadRequest downloadRequest) {
		_threadpool.postTask(new DownloadTask(downloadRequest));
	}
	/**
	 * Returns true only when it has rescheduled the task, in which case the caller must skip the
	 * callback. Example with maxRetries 3: successive runs set _retries to 0, 1, 2 and 3, and the
	 * check 3 <= _retries first holds on the fourth run. A request that keeps failing therefore
	 * runs four times before its callback gets the last status.
	 */
	private boolean handleRetry(DownloadTask task, DownloadStatus status) {
		if(status.isSuccess()) {
			return false;
		}
		RetryOptions retryOptions = task.getDownloadRequest().getRetryOptions();
		if(retryOptions == null) {
			return false;
		}
		if(retryOptions.isExecuteOrFail()) {
			return false;
		}
		// Network errors (550 to 552) always qualify. Other 5xx codes, including the 561 and 571
		// that download sets itself, qualify only with retryOnServerError, and 4xx responses never
		// do.
		if(!(status.isNetworkError() || (status.isServerError() && retryOptions.isRetryOnServerError()))) {
			return false;
		}
		if(retryOptions.getMaxRetries() <= task._retries) {
			return false;
		}
		// The same DownloadTask object is reposted, so _retries carries over between attempts; the
		// delay comes from RetryOptions for the current attempt count.
		int timeToSchedule = retryOptions.getNextRetryInms(task._retries);
		_threadpool.postTaskDelayed(task, timeToSchedule);
		return true;
	}
	public interface Callback {
		public void handleResult(DownloadStatus status);
	}
	public interface NWStateListener {
		public void onNetworkOn();
		public void onNetworkOff();
	}
	/**
	 * Runs for each connectivity broadcast and rechecks the state through isNetworkOn rather than
	 * reading the intent. It then pauses or resumes the pool before telling every listener.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			boolean isOn = isNetworkOn();
			if (isOn) {
				_threadpool.resume();
			} else {
				_threadpool.pause();
			}
			for (NWStateListener l : _nwStateListeners) {
				if (isOn) {
					l.onNetworkOn();
				} else {
					l.onNetworkOff();
				}
			}

		}
	};
	/**
	 * Request settings, set only through Builder. Defaults are GET, compression requested, connect
	 * and read timeouts of 5 and 25 seconds, byte[] output and RetryOptions.DEFAULT_OPTIONS.
	 */
	public static class DownloadRequest {
		private String _url = null;
		private Callback _callback = null;
		private HTTP_METHOD _method = HTTP_METHOD.GET;
		private Map<String,String> _ctags = null;
        private Map<String,String> _headerMap = null;
		private boolean _isJSON = false;
		/**
		 * Decides what download puts in DownloadStatus.data. With isJSON the body is parsed into
		 * this type; otherwise only String.class yields a value, and any other type leaves data
		 * null with the bytes in dataAsBytes.
		 */
		private Type _outputDataType = byte[].class;
		private PostData _postData = null;
		private int _connectTimeout = CONNECTION_TIMEOUT_MILLIS;
		private int  _readTimeout = SOCKET_TIMEOUT_MILLIS;
		private boolean _requestCompression = true;
		private String _contentType;
		/**
		 * Setting null through retryOptions(null) disables retries and makes the pool hook answer
		 * true for this request.
		 */
		private RetryOptions _retryOptions = RetryOptions.DEFAULT_OPTIONS;
		private MultiPartUploadOptions _multiPartUploadOptions = null;
        private AuthOptions _authOptions = null;

		private DownloadRequest(String url, Callback callback) {
			this._url = url;
			this._callback = callback;
		}

		public RetryOptions getRetryOptions() {
			return _retryOptions;
		}
		public boolean isRequestCompression() {
			return _requestCompression;
		}
		
		public int getConnectTimeout() {
			return _connectTimeout;
		}

		public int getReadTimeout() {
			return _readTimeout;
		}
		
		public boolean hasMultiPartUpload() {
			return _multiPartUploadOptions != null;
		}

		public String getUrl() {
			return _url;
		}

		public HTTP_METHOD getMethod() {
			return _method;
		}

		public Map<String, String> getCtags() {
			return _ctags;
		}
		
		public boolean isJSON() {
			return _isJSON;
		}
		public Callback getCallback() {
			return _callback;
		}

		public PostData getPostData() {
			return _postData;
		}
        public AuthOptions getAuthOptions() {
            return _authOptions;
        }
        public Type getOutputDataType() {
            return _outputDataType;
        }

        public String toString() {
            return String.format("url=%s, isJSON=%b, authScheme=%s", _url, _isJSON, _authOptions == null ? "None" : _authOptions.getAuthScheme().name());
        }

        public Map<String, String> getHeaderMap() {
            return _headerMap;
        }

        public String getContentType() {
            return _contentType;
        }

		/**
		 * Each builder wraps one DownloadRequest and build returns that same object, so setters
		 * called after build still change it.
		 */
		public static final class Builder {
            private Map<String, Object> _postParameters = null;


			private DownloadRequest _instance = null;

			public Builder(String url, Callback callback) {
				_instance = new DownloadRequest(url, callback);
			}

			public Builder(String url) {
				this(url, null);
			}

			public Builder method(HTTP_METHOD method) {
				this._instance._method = method;
				return this;
			}

            /**
             * authOptions must be non-null, because getAuthParams is called on it right away.
             */
            public Builder withAuth(AuthOptions authOptions) {
                this._instance._authOptions = authOptions;
                authOptions.getAuthParams().keySet();
                return this;
            }

            public Builder asUserMode() {
                return withAuth(new UserTokenAuthOptions());
            }

			/**
			 * A null type keeps the current output type, by default byte[].class.
			 */
			public Builder asJSON(Type type) {
				this._instance._isJSON = true;
				if(type != null) {
					this._instance._outputDataType = type;
				}
				return this;
			}

			public Builder ctags(Map<String, String> ctags) {	
				this._instance._ctags = ctags;
				return this;
			}
			public Builder contentType(String contentType){
			    _instance._contentType = contentType;
			    return this;
			}
			
			public Builder outputDataType(Class type) {
				this._instance._outputDataType = type;			    
				return this;
			}

			public Builder connectTimeoutms(int millis) {
				this._instance._connectTimeout = millis;
				return this;
			}
			public Builder readTimeoutms(int millis) {
				this._instance._readTimeout = millis;
				return this;
			}
			public Builder disableCompression() {
				_instance._requestCompression = false;
				return this;
			}

			/**
			 * Forces POST, though a later method call can change it. Setting options also stops
			 * build from turning post parameters into a body, and the multipart body is written
			 * only when no PostData is set.
			 */
			public Builder multiPartUpload(MultiPartUploadOptions options) {
				this._instance._multiPartUploadOptions = options;
				method(HTTP_METHOD.POST);
				return this;
			}
			public Builder postParameter(String name, Object value) {
                if(_postParameters == null) {
                    _postParameters = new HashMap<String, Object>();
                }
                _postParameters.put(name, value);
                return this;
			}
            public Builder postUserDataParameter(Object userData) {
                return postParameter("userdata", userData);
            }
			public Builder postData(byte[] data) {
				return postData(PostData.with(data));
			}

			public Builder postData(PostData postData) {
				this._instance._postData = postData;
				return this;
			}

			/**
			 * Replaces any headers added before with a copy of the map, while null leaves them
			 * untouched; later header(name, val) calls add into the copy.
			 */
			public Builder header(Map<String,String> headerMap) {
				if(headerMap == null) {
					return this;
				}
				_instance._headerMap = new HashMap<String,String>();
				_instance._headerMap.putAll(headerMap);
				return this;
			}
            /**
             * Skipped silently when Assert.isValid rejects the name or the value; an existing
             * entry with the same name is overwritten.
             */
            public Builder header(String name, String val) {
            	if(!Assert.isValid(name) || !Assert.isValid(val)) {
            		return this;
            	}
                if(_instance._headerMap == null) {
                    _instance._headerMap = new HashMap<String, String>();
                }
                _instance._headerMap.put(name, val);
                return this;
            }
			public Builder retryOptions(RetryOptions options) {
				_instance._retryOptions = options;
				return this;
			}

			public DownloadRequest build() {
                String postDataStr = null;
                // Parameters are used only when neither post data nor a multipart upload is set.
                // Strings are sent as given, so a caller form-encodes its own, and other values as
                // form-encoded JSON, joined like a=1&b=%7B%22k%22%3A2%7D.
                // Values must be non-null, because getClass is called on each one. HashMap order
                // is unspecified.
                if((_instance._postData == null && _instance._multiPartUploadOptions == null) && Assert.isNonEmpty(_postParameters)) {
                    StringBuilder postDataBuilder = new StringBuilder();
                    for(Map.Entry<String,Object> e : _postParameters.entrySet()) {
                        String paramName = e.getKey();
                        Object paramValue = e.getValue();
                        String str = (paramValue.getClass() == String.class ? (String)paramValue : Uri.encode(JSONAdapter.toJSONSafe(paramValue)));
                        if(postDataBuilder.length() > 0) {
                            postDataBuilder.append("&");
                        }
                        postDataBuilder.append(paramName).append("=").append(str);
                    }
                    postDataStr = postDataBuilder.toString();
                    _instance._postData = PostData.with(postDataStr);
                }
				return this._instance;
			}

			public Builder callback(Callback cb) {
				this._instance._callback = cb;
				return this;
			}


            /**
             * The request is built once, here. Each subscription runs download synchronously on an
             * io scheduler thread, bypassing the pool, its pause state and retries, and any
             * throwable becomes onError; nothing runs until subscribe.
             */
            public Observable<DownloadStatus> asObservable(final DataDownloadManager ddm) {
                final DownloadRequest dlRequest = build();
                Observable<DownloadStatus> observable = Observable.create(new ObservableOnSubscribe<DownloadStatus> (){
                    @Override
                    public void subscribe(ObservableEmitter<DownloadStatus> ds) throws Exception {
                        try {
                            DownloadStatus downloadStatus = ddm.download(dlRequest);
                            ds.onNext(downloadStatus);
                            ds.onComplete();
                        }
                        catch (Throwable ex) {
                            ds.onError(ex);
                        }
                    }
                });
                return observable.subscribeOn(Schedulers.io());
            }

		}

	}


	/**
	 * Besides real HTTP codes, download sets its own: 550 when AndroidUtils.isOnline is false, 551
	 * on IOException, 552 on a malformed URL, 561 on a decode or local stream failure, 571 on
	 * OutOfMemoryError.
	 */
	public static class DownloadStatus<T> {
		public String message = null;
		public int responseCode = -1;
		public String contentType = null;
		public int contentLength = -1;
		public boolean isSuccess() {
			return (responseCode >= 200 && responseCode <= 299);
		}
		public Map<String, List<String>> responseHeaders = null;
		public boolean isNetworkError() {
			return (responseCode == 552 || responseCode == 550 || responseCode == 551);
		}

		/**
		 * 550 to 552 are excluded first, so they count only as network errors, while 561 and 571
		 * count as server errors.
		 */
		public boolean isServerError() {
			return (!isNetworkError()) && (responseCode >= 500 && responseCode <= 599);
		}


		public T data = null;
		public byte[] dataAsBytes = null;
	}


	/**
	 * Each attempt reruns the same object; between attempts only _retries and _lastRetryTimeStamp
	 * change.
	 */
	private class DownloadTask implements Runnable {
		public DownloadTask(DownloadRequest _downloadRequest) {
			this._downloadRequest = _downloadRequest;
		}

		private DownloadRequest _downloadRequest;
		/**
		 * Starts at -1, so the first run makes it 0, the number of earlier attempts.
		 */
		private int _retries = -1;
		private long _lastRetryTimeStamp  = -1;
		
		@Override
		public void run() {
			_retries ++;
			_lastRetryTimeStamp = System.currentTimeMillis();
			DownloadStatus status = download(_downloadRequest);
			GALogger.debug(LOG_TAG, "Download ended for %s, responseCode=%d, message=%s", _downloadRequest._url, status.responseCode, status.message);
			// A failed status goes to handleRetry, and when it reschedules, this attempt ends
			// without the callback. Success or exhausted retries fall through to the callback.
			if(!status.isSuccess() && _downloadRequest.getRetryOptions() != null) {
				boolean retryInitiated = handleRetry(this, status);
				if(retryInitiated) {
					return;
				}
			}
			if(_downloadRequest.getCallback() != null) {
				_downloadRequest.getCallback().handleResult(status);
			}
		}
		public DownloadRequest getDownloadRequest() {
			return _downloadRequest;
		}
		
		
	}
	/**
	 * Blocks the calling thread. The failures caught below are reported through responseCode
	 * rather than thrown, and the streams and connection are released in finally on every path.
	 */
	public DownloadStatus download(DownloadRequest downloadRequest) {
		DownloadStatus status = new DownloadStatus();
		ByteArrayOutputStream outputStream = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			if(AndroidUtils.isOnline(context)) {

				URL url = createURL(downloadRequest);
				long startTime = System.currentTimeMillis();
				conn = createHTTPConnection(url, downloadRequest);
				int responseCode = conn.getResponseCode();
				long readStartTime = System.currentTimeMillis();
				
				status.responseCode = responseCode;
				status.message = conn.getResponseMessage();
				// 1xx and 2xx replies take this branch; 3xx and above go to the else branch, where
				// only 4xx and 603 get handling.
				if(responseCode < 300) {
					is = conn.getInputStream();
					status.contentType = conn.getContentType();
					status.contentLength = conn.getContentLength();
					status.responseHeaders = conn.getHeaderFields();
					boolean outputCompression = false;
					// Only gzip is decoded. contentLength then refers to the compressed size, so
					// the logged outputStream.size() can differ from it.
					if (conn.getContentEncoding() != null
							&& conn.getContentEncoding().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(new BufferedInputStream(is));
						outputCompression = true;
					}
					GALogger.debug(LOG_TAG, "url=%s,content length=%d,output compression=%b", downloadRequest.getUrl(),status.contentLength, outputCompression);
					outputStream = new ByteArrayOutputStream();
					// Buffer is half the reported length, clamped between 1 KB and 128 KB: length
					// -1 gives 1024, 100000 gives 50000, and 1000000 gives 131072.
					byte[] buf = new byte[Math.min(Math.max(1024, status.contentLength/2), 128*1024)];
					int r = 0;
					while((r = is.read(buf)) > -1){
						outputStream.write(buf, 0, r);
					}
					long readDoneTime = System.currentTimeMillis();
					GALogger.debug(LOG_TAG, "url=%s,read=%d bytes. content length=%d, connect time=%d, read time=%d, total time=%d",downloadRequest.getUrl(), outputStream.size(), status.contentLength, readStartTime - startTime, readDoneTime - readStartTime, readDoneTime - startTime);
					status.dataAsBytes = outputStream.toByteArray();
					// A parse failure keeps dataAsBytes but turns the status into 561, so
					// isSuccess becomes false even though the server answered 2xx.
					if(downloadRequest.isJSON()) {
						try {
							String str = new String(status.dataAsBytes, "UTF-8");
							Type type = downloadRequest.getOutputDataType();
							status.data = JSONAdapter.toObject(str, type);
						} 
						catch(Exception ex) {
							GALogger.error(LOG_TAG, " exception in jsson " 
					        + ex.getMessage());
							status.responseCode = 561;
						}
					}
					else {
						if(downloadRequest.getOutputDataType() == String.class)	{
							try {
								status.data = new String(status.dataAsBytes, "UTF-8");

							}
							catch(Exception ex) {
								status.responseCode = 561;
							}

						}

					}

				}
				else {

					// contentLength is never filled on this path, so the buffer below is always
					// 1024 bytes. The error body is parsed into the output type whether or not
					// asJSON was used, and a parse failure leaves data null.
					if(responseCode/100 == 4) {
		                is = conn.getErrorStream();
		                if (is != null) {
	                        byte[] buf = new byte[Math.min(Math.max(1024, status.contentLength/2), 128*1024)];
	                        int r = 0;

	                        outputStream = new ByteArrayOutputStream();
	                        while((r = is.read(buf)) > -1){
	                            outputStream.write(buf, 0, r);
	                        }
	                        String errorResp = new String(outputStream.toByteArray() , "UTF-8");
	                        try {
	                        	status.data = JSONAdapter.toObject(errorResp, downloadRequest.getOutputDataType());
	                        }
	                        catch(Exception ex) {
	                        	// an error body that cannot be parsed is ignored
	                        }
		                }
					}
					else if(responseCode == 603) {
						// A 603 reply navigates to the LOGOUT destination through
						// CommunicationHandler only while AuthManager reports a logged-in user;
						// the status is returned without a body.
						if(AuthManager.getInstance().isLoggedIn()) {
							 CommunicationHandler cHandler = CommunicationHandler.getInstance();
				             String destination = "LOGOUT";
				             Intent params = null;
				             cHandler.navigate(destination,params, context);
						}
					}
				}
			}
			else {
				status.responseCode = 550;
			}

		} 
		catch(OutOfMemoryError e){
			// Catching OutOfMemoryError here turns an oversized body into status 571 instead of
			// ending the calling thread.
			status.responseCode = 571;
			GALogger.warning(LOG_TAG, "Outof memory while downloading data. Really huge? contentLength=" + status.contentLength, e);
		}
		catch(MalformedURLException ex) {
			status.responseCode = 552;
		}
		catch(LocalStreamReadException ex) {
			status.responseCode = 561;
		}
		catch(IOException ex) {
			status.responseCode = 551;
		}
		finally {
			IOUtils.closeQuietly(outputStream, is);
			IOUtils.disconnectQuietly(conn);
		}
		return status;
	}
	/**
	 * Appends ctags as URL-encoded JSON when non-empty, then always gasrc=a. Example: …/items
	 * becomes …/items?gasrc=a, and …/items?p=1 becomes …/items?p=1&gasrc=a.
	 */
	private URL createURL(DownloadRequest downloadRequest) throws UnsupportedEncodingException, MalformedURLException {
		StringBuilder builder = new StringBuilder(downloadRequest.getUrl());
		Map<String, String> ctags = downloadRequest.getCtags();
		if(ctags != null && !ctags.isEmpty()) {			
			appendURLParam(builder, "ctags", JSONAdapter.toJSONSafe(ctags));
		}
        appendURLParam(builder, "gasrc", "a");
		return new URL(builder.toString());
	}
	/**
	 * Picks ? or & depending on whether the builder already contains a ?, so an existing query is
	 * kept; only the value is encoded, and the name is appended as is.
	 */
	private void appendURLParam(StringBuilder builder, String name, String value) throws UnsupportedEncodingException {
		if(builder.indexOf("?") < 0) {
			builder.append("?");
		}
		else {
			builder.append("&");
		}
		builder.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
	}
	/**
	 * Order matters: auth first, then headers, timeouts and Content-Type, and the body last,
	 * because request properties cannot be changed once getOutputStream has been called.
	 */
	private HttpURLConnection createHTTPConnection(URL url, DownloadRequest downloadRequest) throws IOException  {		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setRequestMethod(downloadRequest.getMethod().getCode());
		if(downloadRequest.isRequestCompression()){
			//Start decompression support..
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "gzip");
			//End decompression support
		}
        // Headers set after this replace any request property of the same name set earlier, since
        // setRequestProperty overwrites.
        handleAuth(conn, downloadRequest);
        setHeaders(conn, downloadRequest);
        Map<String,String> headerMap = downloadRequest.getHeaderMap();
        if(Assert.isNonEmpty(headerMap)) {
            for(String hdr : headerMap.keySet()) {
                conn.setRequestProperty(hdr, headerMap.get(hdr));
            }
        }
		conn.setConnectTimeout(downloadRequest._connectTimeout);
		conn.setReadTimeout(downloadRequest._readTimeout);
		if(downloadRequest.getContentType() != null){
			conn.setRequestProperty("Content-Type", downloadRequest.getContentType());
		}
		conn.getRequestProperties();
		// Only POST and DELETE send a body; for other methods, postData and multipart options are
		// ignored.
		if(downloadRequest.getMethod() == HTTP_METHOD.POST || downloadRequest.getMethod() == HTTP_METHOD.DELETE) {				    
			conn.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size; only a request with a body streams.
			conn.setChunkedStreamingMode(0);
			// postData takes precedence over multipart upload; with neither, the request goes out
			// with an empty chunked body.
			PostData postData = downloadRequest.getPostData();
			if(postData != null ) {							
				if(downloadRequest.getContentType() == null){
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				int contentLen = postData.getContentLength();
				if(contentLen  > -1 ) {
					conn.setRequestProperty("Content-Length", String.valueOf(contentLen));
				}
				try {
					OutputStream os = conn.getOutputStream();
					postData.writeTo(os);
					os.close();
				}
				catch(IOException ex) {
					// The connection is dropped before rethrowing, and download then reports the
					// write failure as 551.
					IOUtils.disconnectQuietly(conn);
					throw ex;
				}
			}
			else if(downloadRequest._multiPartUploadOptions != null){
				MultiPartUploader.process(downloadRequest._multiPartUploadOptions, conn);
			}
		}
		return conn;
	}
    /**
     * When the request has its own header map, the default headers are added into that same map,
     * so they stay in the request after the first attempt; otherwise a temporary map is used.
     */
    private void setHeaders(HttpURLConnection conn, DownloadRequest downloadRequest) {
        Map<String, String> headerMap = downloadRequest.getHeaderMap();
        if(headerMap == null) {
            headerMap = new HashMap<String, String>();
        }
        addDefaultHeaders(headerMap);
        if(Assert.isNonEmpty(headerMap)) {
            for(String hdr : headerMap.keySet()) {
                conn.setRequestProperty(hdr, headerMap.get(hdr));
            }
        }
    }
	/**
	 * Each header is added only when its value is known; X-GA-APP-VC is skipped when the version
	 * code is below zero.
	 */
	private void addDefaultHeaders(Map<String, String> hdrs) {
		String appVersion = AndroidUtils.getAppVersion(context);
		int appVersionCode = AndroidUtils.getAppVersionCode(context);
		String osVersion = AndroidUtils.getOSVersion();
		String tzId = TimeZone.getDefault().getID();
		
		hdrs.put("X-GA-APP-OST", "Android");
		if(appVersion != null) {
			hdrs.put("X-GA-APP-VN", appVersion);
		}
		if(appVersionCode > -1) {
			hdrs.put("X-GA-APP-VC", String.valueOf(appVersionCode));
		}
		if(osVersion != null) {
			hdrs.put("X-GA-APP-OSV", osVersion);
		}
		if(tzId != null) {
			hdrs.put("X-GA-TIMEZONE", tzId);
		}
		
	}
    /**
     * Requests without AuthOptions go out unauthenticated; otherwise the options write their own
     * data onto the connection.
     */
    private void handleAuth(HttpURLConnection conn, DownloadRequest downloadRequest) {
        AuthOptions options = downloadRequest._authOptions;
        if(options == null) {
            return;
        }
        options.writeTo(conn);
    } 
}
