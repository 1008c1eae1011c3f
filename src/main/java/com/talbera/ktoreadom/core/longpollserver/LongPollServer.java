package com.talbera.ktoreadom.core.longpollserver;

import android.os.Handler;
import android.os.Looper;

import com.talbera.ktoreadom.core.loging.L;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance polls the long poll server. It fetches server, key and ts, then
 * repeatedly asks for updates and passes each reply to the observers.
 */
public class LongPollServer implements Observable{

	private static LongPollServer instance = null;
	/**
	 * These hold the values from the latest getLongPollServer reply. The poll loop advances its
	 * own ts copy and never updates these fields.
	 */
	public static String ts;
	public static String pts;

	/**
	 * Checked when a connection or a poll starts and before a reply is passed on, so a request
	 * already in flight still finishes after stop() but notifies nobody.
	 */
	private Boolean isRunning = true;

	private Observers observers = new Observers<LongPollObserver>();
	
	public static LongPollServer getInstance() {
		if (instance == null) {
			instance = new LongPollServer();
		}
		return instance;
	}
	
	public LongPollServer() {
		connectLongServer();
	}

	public void connectLongServer() {
		// получаем параметры long poll сервера и запускаем опрос

		// A stopped server does not connect again; getInstance() builds a new one.
		if (!isRunning) {
			return;
		}

		L.d("testDialog LongPollServer connectLongServer");

		// pts is requested because the reply handler reads "pts" and throws JSONException without
		// it.
		VKRequest connectLongServerRequest = new VKRequest("messages.getLongPollServer", VKParameters.from("use_ssl", 1, "need_pts", 1));
		connectLongServerRequest.setRequestListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				L.d("VKResponse received");
				try {
					JSONObject jsonObject = response.json.getJSONObject("response");
					if (jsonObject != null) {
						ts = jsonObject.getString("ts");
						pts = jsonObject.getString("pts");
						queryToLongServer(  jsonObject.getString("server"), jsonObject.getString("key"), jsonObject.getString("ts"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onComplete(response);
			}

			@Override
			public void onError(VKError error) {
				L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " +  error.errorMessage + " errorReason = " +  error.errorReason);
				// Retries right away, with no delay between attempts.
				connectLongServer();
			}
		});

		connectLongServerRequest.start();
	}
	
	/**
	 * Each call does one request and schedules the next one. The recursion passes through a new
	 * thread each time, so the stack does not grow.
	 */
	private void queryToLongServer(final String server, final String key, final String ts) {
		// каждый раз посылаем запрос и проверяем пришедшие сообщения длинным опросом
		
		if (!isRunning) {
			return;
		}

		L.d("testDialog LongPollServer queryToLongServer");

		// Posting to the main looper means the network work starts from the main thread and
		// observers are notified there.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
            @Override
            public void run() {
		        new Thread(new Runnable() {
		    		@Override
		    		public void run() {
		    			try {
		    				HttpURLConnection httpCon;
		    				// mode=2 is passed on every request. ts must be the value from the
		    				// previous reply, or else the one from getLongPollServer.
		    				URL url = new URL("https://"+server+"?act=a_check&key="+key+"&ts="+ts+"&wait=25&mode=2");
		    				httpCon = (HttpURLConnection) url.openConnection();
		    				// The read timeout exceeds wait=25, so an idle poll is answered before it.
		    				httpCon.setReadTimeout(30000);
		    				httpCon.setConnectTimeout(15000);
		    				httpCon.setDoInput(true);
		    				httpCon.setDoOutput(true);

		    				// Any status other than 200 goes to the catch below, which polls again.
		    				if (httpCon.getResponseCode() == 200) {
		    					// входящие данные
		    					BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
		    					String input = "";
		    					String line;
		    					while((line=in.readLine())!=null){
		    						input = input+line;
		    					}
		    					in.close();

		    					final JSONObject responseJson = new JSONObject(input);
		    					if (!responseJson.isNull("failed")) {
			    					// failed == 2 (key expired) and 3 (information lost) mean new
			    					// connection parameters must be fetched. After a 5 s pause the
			    					// whole connection starts over.
			    					if (responseJson.getInt("failed") == 2 || responseJson.getInt("failed") == 3) {
			    						try {
			    							Thread.sleep(5 * 1000);
			    						} catch (InterruptedException e) {
			    						}

			    						LongPollServer.this.connectLongServer();
			    						return;
			    					}
			    				}

		    					// поcылаем полученные данные обсерверу

								handler.post(new Runnable() {
									@Override
									public void run() {
										// Observers always run on the main thread, after this
										// worker has already moved on to the next poll. A reply
										// that comes after stop() is not passed on.
										if (isRunning)
											observers.notifyUpdateMessage(responseJson);
									}
								});

		    					L.d("responseJson = " + responseJson);
		    					// The next poll uses the "ts" from this reply. If "ts" is missing,
		    					// the catch below retries with the old ts.
		    					LongPollServer.this.queryToLongServer(server, key, responseJson.getString("ts"));
		    				} else {
		    					throw new Exception("long poll status " + httpCon.getResponseCode());
		    				}
		    			} catch(Exception e){
		    				// Any failure (network, timeout, status or JSON) waits 5 s and repeats the
		    				// poll with the same server, key and ts.
		    				try {
		    					Thread.sleep(5*1000);
		    				} catch (InterruptedException ie) {}
		    				LongPollServer.this.queryToLongServer(server, key, ts);
		    				e.printStackTrace();
		    			}
		    		}
		    	}).start();
            }
        });
	}

	/**
	 * Clearing instance means the next getInstance() builds a new server that connects again.
	 */
	public void stop() {
		instance = null;
		isRunning = false;
	}

	@Override
	public void registerObserver(LongPollObserver o) {
		observers.add(o);
	}

	@Override
	public void removeObserver(LongPollObserver o){
		observers.remove(o);
	}
}
