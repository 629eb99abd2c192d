/*
 * Sends an ApiRequest as a form-encoded HTTPS POST to a URL chosen by environment, and turns the
 * reply into an ApiResponse. create checks connectivity and builds the post. It then alternates
 * between startNetworkThread, which launches a NetworkThread or decides to stop, and a timed wait
 * on that thread's monitor. onThreadCompleted, called from the worker, wakes the waiter. At most
 * two attempts run, the first with a doubled client timeout, and the first 200 reply seen is kept
 * in successfulThread. threadLock is locked by startNetworkThread and released by create just
 * before it waits, and the worker's notify waits for that release.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class NetworkProcessor implements ServiceFactory {
   /**
    * Per-operation wait in milliseconds, filled by the environment constructor; create falls back
    * to 10000 for operation ids not listed here.
    */
   private HashMap timeoutsByOperation;
   private HashMap environmentUrls;
   /**
    * Every NetworkThread started by startNetworkThread; its size, capped at two, limits how many
    * attempts one call makes.
    */
   private List threads;
   /**
    * Also read by NetworkThread; with the SsoConfig default of "false" it stays off.
    */
   boolean loggingEnabled;
   private String url;
   private String environment;
   /**
    * Set by startNetworkThread's scan when a finished thread holds a 200 response; once set, no
    * more threads start and create reads the response from it.
    */
   private NetworkThread successfulThread;
   /**
    * Only incremented by NetworkThread when logging is on, to number its log lines.
    */
   int executionCount;
   /**
    * The thread create is waiting on; onThreadCompleted notifies its monitor, and while it is
    * null, completion reports do nothing.
    */
   private NetworkThread activeThread;
   /**
    * Held by the calling thread from a thread's start until that caller enters wait, so
    * onThreadCompleted can tell the waiter is not yet listening.
    */
   private ReentrantLock threadLock;

   /**
    * Loads the three known environment URLs and defaults to production; url stays unset until the
    * String constructor picks one.
    */
   private NetworkProcessor() {
      super();
      this.executionCount = 0;
      this.loggingEnabled = false;
      this.environmentUrls = new HashMap();
      this.environment = "production";
      this.timeoutsByOperation = new HashMap();
      this.threads = new ArrayList();
      this.threadLock = new ReentrantLock();
      this.environmentUrls.put("testing", "https://testing.server.example:8181/ium-ClientDeviceInterface/servlet/IUMServlet");
      this.environmentUrls.put("staging", "https://staging.server.example/ium-ClientDeviceInterface/servlet/IUMServlet");
      this.environmentUrls.put("production", "https://production.server.example/ium-ClientDeviceInterface/servlet/IUMServlet");
   }

   private NetworkProcessor(String environment) {
      this();
      // Lower-casing lets "Staging" match the "staging" key. A name missing from the map still
      // gets the production URL but keeps its own name, so create applies the non-production
      // connectivity check to it.
      this.environment = environment.toLowerCase();
      String environmentValue = (String)this.environmentUrls.get(this.environment);
      this.url = environmentValue != null ? environmentValue : "https://production.server.example/ium-ClientDeviceInterface/servlet/IUMServlet";
      // Used both for the client's socket timeouts and for how long create waits per attempt.
      this.timeoutsByOperation.put("completeProfile", 30000);
      this.timeoutsByOperation.put("createProfile", 30000);
      this.timeoutsByOperation.put("forgotPassword", 20000);
      this.timeoutsByOperation.put("forgotUserName", 10000);
      this.timeoutsByOperation.put("login", 10000);
      this.timeoutsByOperation.put("main", 10000);
      this.timeoutsByOperation.put("modifyTempPassword", 10000);
      this.timeoutsByOperation.put("renewToken", 10000);
      this.timeoutsByOperation.put("retrieveUserChallengeQuestion", 10000);
      this.timeoutsByOperation.put("retrieveRole", 10000);
      this.loggingEnabled = Boolean.parseBoolean(SsoConfig.getDefault("ssoclient.logging"));
   }

   /**
    * The only public way to build a processor; URL and timeout setup come from the String
    * constructor.
    */
   public NetworkProcessor(String environment, byte debugMode) {
      this(environment);
      this.createHttpClient(10000);
   }

   // Packs the address lowest byte first, as requestRouteToHost expects
   private static int hostToIpv4(String machName) {
      // Stays -1 when the name cannot be resolved, and that value is then passed on to
      // requestRouteToHost.
      int machIp4Address = -1;
      InetAddress inetAddress;
      try {
         inetAddress = InetAddress.getByName(machName);
      } catch (UnknownHostException e) {
         return machIp4Address;
      }

      byte[] machineIp4Bytes = inetAddress.getAddress();
      machIp4Address = (machineIp4Bytes[3] & 255) << 24 | (machineIp4Bytes[2] & 255) << 16 | (machineIp4Bytes[1] & 255) << 8 | machineIp4Bytes[0] & 255;
      return machIp4Address;
   }

   /**
    * Returns "" when no TelephonyManager is available, and whatever getLine1Number gives
    * otherwise, which may be null.
    */
   public static String getPhoneNumber(Context context){
      TelephonyManager mTelephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
      String number = mTelephonyManager != null ? mTelephonyManager.getLine1Number() : "";
      // An 11-character number loses its first character, e.g. "12345678901" becomes "2345678901";
      // other lengths are returned unchanged.
      if (number != null && number.length() == 11) {
         number = number.substring(1);
      }
      return number;
   }

   /**
    * Called by create before each wait. It is synchronized with onThreadCompleted, so the scan and
    * the decision to start another thread never interleave with a completion report. Returns a new
    * started thread, or null to tell create to stop looping.
    */
   private synchronized NetworkThread startNetworkThread(int timeout, HttpPost post) {
      if(this.loggingEnabled) {
         Log.i("Example.NetworkProcessor -DEBUG- getNetworkThread: ", "Start - a new thread is about to create...");
      }

      // Failures of finished threads are logged and their exception or status reset, so each is
      // reported once; a 200 reply is remembered as the result.
      if(this.threads.size() > 0) {
         Iterator iterator = this.threads.iterator();

         while(iterator.hasNext()) {
            NetworkThread thread = (NetworkThread)iterator.next();
            if(thread.finished) {
               if(thread.exception != null) {
                  if(this.loggingEnabled) {
                     Log.i("Example.NetworkProcessor -DEBUG- getNetworkThread: ", "one thread has completed with IO Exception...");
                     Log.e("Example.NetworkProcessor - getNetworkThread: ", "HTTP Call failed," + thread.exception.getMessage());
                  }

                  thread.exception = null;
               }

               if(thread.statusCode != -1 && thread.statusCode != 200) {
                  if(this.loggingEnabled) {
                     Log.i("Example.NetworkProcessor -DEBUG- getNetworkThread: ", "one thread has completed with non http 200 status code...");
                     Log.e("Example.NetworkProcessor - getNetworkThread: ", "HTTP Call failed, Status Code = " + Integer.toString(thread.statusCode));
                  }

                  // Resetting to -1 also keeps this thread from matching the success check below.
                  thread.statusCode = -1;
               }

               if(thread.response != null && thread.statusCode == 200) {
                  if(this.loggingEnabled) {
                     Log.i("Example.NetworkProcessor -DEBUG- getNetworkThread: ", "one thread has completed successfully so no need to create a new thread...");
                  }

                  this.successfulThread = thread;
               }
            }
         }
      }

      NetworkThread thread;
      // Within a call the list only grows here, one thread at a time, so a new attempt starts only
      // while fewer than two exist and no success was found. For "login" the first call starts
      // thread one, the call after the 10000 ms wait starts thread two, and the next call stops.
      if(this.threads.size() != 2 && this.successfulThread == null) {
         HttpClient httpClient = createHttpClient(timeout);
         thread = new NetworkThread(this, httpClient, post);
         this.threads.add(thread);
         this.activeThread = thread;
         thread.start();
         // Locked after start, so the worker may already have finished; onThreadCompleted polls
         // this lock before notifying, so its notify is not sent before create is waiting.
         this.threadLock.lock();
         if(this.loggingEnabled) {
            Log.i("Example.NetworkProcessor -DEBUG- getNetworkThread: ", "lock is acquired to be released when main thread goes to waiting state...");
            Log.i("Example.NetworkProcessor -DEBUG- getNetworkThread: ", "End - a new thread has been created and started...");
         }
      } else {
         Iterator iterator = this.threads.iterator();

         while(iterator.hasNext()) {
            NetworkThread networkThread = (NetworkThread)iterator.next();
            // When stopping, every client's connection manager is shut down, including one an
            // unfinished attempt still uses. activeThread is cleared so later completion reports
            // notify nobody.
            networkThread.client.getConnectionManager().shutdown();
         }

         this.activeThread = null;
         thread = null;
      }

      return thread;
   }

   /**
    * Builds a client whose connect, socket read and connection-manager wait all use the given
    * timeout in milliseconds. The first DefaultHttpClient only supplies default params and its
    * scheme registry; the returned client pairs those same params with a
    * ThreadSafeClientConnManager.
    */
   private static HttpClient createHttpClient(int timeout) {
      HttpClient httpClient = new DefaultHttpClient();
      ClientConnectionManager clientConnectionManager = httpClient.getConnectionManager();
      HttpParams params =  httpClient.getParams();
      HttpConnectionParams.setConnectionTimeout(params, timeout);
      HttpConnectionParams.setSoTimeout(params, timeout);
      ConnManagerParams.setTimeout(params, timeout);
      httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, clientConnectionManager.getSchemeRegistry()), params);
      return httpClient;
   }

   /**
    * Parses url for its host, then checks network type 5 up to six times, sleeping 3 s after each
    * miss, so it gives up after about 18 s. Once that network reports connected, it asks for a
    * route to the host's IPv4 address and returns that answer.
    */
   private boolean ensureRouteToHost(ConnectivityManager connectivity) {
      URL iumUrl;
      try {
         iumUrl = new URL(this.url);
      } catch (MalformedURLException e) {
         e.printStackTrace();
         return false;
      }

      String host = iumUrl.getHost();
      int hostAddr = hostToIpv4(host);
      boolean requestRouteSuccess = false;

      for(int i = 6; i > 0; --i) {
         NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
         if(networkInfo != null && networkInfo.isConnected()) {
            requestRouteSuccess = connectivity.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddr);
            break;
         }

         if(i != 0) {
            try {
               Thread.sleep(3000L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }

      return requestRouteSuccess;
   }

   /**
    * Treats a missing airplane-mode setting as 0, meaning off.
    */
   public static boolean isAirplaneModeOn(Context context) {
      return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
   }

   /**
    * Blocking call: runs the connectivity checks, posts the request with up to two attempts, and
    * returns the parsed response. Returns null when no 200 reply arrived or reading failed. Throws
    * NoNetworkException before anything is sent if connectivity fails.
    */
   @Override
   public final ApiResponse create(ApiRequest request, Context context) throws NoNetworkException {
      ApiResponse responseObject = null;
      String result = "";
      ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if(this.loggingEnabled) {
         Log.i("Example.NetworkProcessor - makeAPICall", "NetworkProcessor Started");
      }

      // In production it requests feature "enableHIPRI" on network type 0 and needs a route to the
      // server host; a -1 feature result or a failed route both throw NoNetworkException. Other
      // environments only need network type 0 to be connected.
      if("Production".toLowerCase().equals(this.environment)) {
         int retVal = -1;
         if (connectivity != null) {
            retVal = connectivity.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
         }

         boolean noRoute = retVal == -1 || !this.ensureRouteToHost(connectivity);
         if(noRoute) {
            throw new NoNetworkException();
         }
      } else {
         NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
         if(networkInfo == null || !networkInfo.isConnected()) {
            throw new NoNetworkException();
         }
      }

      // Coming after the connectivity checks, this means a null request can still raise
      // NoNetworkException first.
      if(request == null) {
         throw new RuntimeException("Cannot make call with null request");
      } else {
         if(this.loggingEnabled) {
            Log.i("Example.NetworkProcessor - URI: ", this.url);
            Log.i("Example.NetworkProcessor - OperationID: ", String.valueOf(request.operationId));
         }

         try {
            // The entity's Content-Type header is copied onto the post explicitly as well as
            // attached with the body.
            HttpEntity entity = new UrlEncodedFormEntity(request.params);
            HttpPost httppost = new HttpPost(this.url);
            httppost.addHeader(entity.getContentType());
            httppost.setEntity(entity);
            int timeout;
            // Operations not in timeoutsByOperation wait 10000 ms; "forgotPassword", for example,
            // gets 20000.
            if(this.timeoutsByOperation.containsKey(request.operationId)) {
               timeout = (Integer)this.timeoutsByOperation.get(request.operationId);
            } else {
               timeout = 10000;
            }

            // Attempts of an earlier call on this processor take no part in this one.
            this.threads.clear();
            this.successfulThread = null;
            // The first attempt gets a doubled client timeout; a second attempt starts if no answer arrives in time
            NetworkThread currentThread = this.startNetworkThread(timeout * 2, httppost);

            // Each pass waits up to timeout ms on the thread's monitor, then lets
            // startNetworkThread decide; a success or two started threads ends the loop. For
            // "createProfile" the caller waits at most about 30 s per attempt, 60 s over both.
            while(currentThread != null) {
               // Entering the monitor before unlocking threadLock means a worker that sees the
               // lock released must still wait until wait() gives up this monitor before its
               // notifyAll can run.
               synchronized(currentThread) {
                  this.threadLock.unlock();
                  if(this.loggingEnabled) {
                     Log.i("Example.NetworkProcessor -DEBUG- makeAPICall: ", "the lock is released and going to waiting state...");
                  }

                  try {
                     // Returns early when onThreadCompleted notifies; an interrupt is swallowed
                     // and treated like a timeout.
                     currentThread.wait((long)timeout);
                     if(this.loggingEnabled) {
                        Log.i("Example.NetworkProcessor -DEBUG- makeAPICall: ", "either notification happens or waiting time elapsed...");
                     }
                  } catch (InterruptedException e) {
                     ;
                  }
               }

               currentThread = this.startNetworkThread(timeout, httppost);
            }

            // Releases the lock if it is still held when the loop ends.
            if(this.threadLock.isLocked()) {
               this.threadLock.unlock();
            }

            // Only successfulThread's response is read, so a loop that ended without a success
            // leaves responseObject null.
            HttpResponse httpResponse = this.successfulThread != null?this.successfulThread.response:null;
            if(httpResponse != null) {
               int statusCode = httpResponse.getStatusLine().getStatusCode();
               // A non-200 status leaves the result null and is only logged.
               if(statusCode != 200) {
                  String errMsg = "Status Code = " + Integer.toString(statusCode);
                  if(this.loggingEnabled) {
                     Log.e("Example.NetworkProcessor - HTTP Call: ", "HTTP Call failed," + errMsg);
                  }
               } else {
                  // Reads the whole body as a string and parses it; the request's OperationID then
                  // replaces any value the server sent under that key.
                  result = EntityUtils.toString(httpResponse.getEntity());
                  responseObject = ResponseParser.parse(result);
                  if(request.operationId != null) {
                     responseObject.values.put("OperationID", request.operationId);
                  }
               }
            }
         } catch (UnsupportedEncodingException e) {
            // Encoding or body-read failures return null instead of propagating.
            e.printStackTrace();
            responseObject = null;
         } catch (IOException e) {
            e.printStackTrace();
            responseObject = null;
         }

         if(this.loggingEnabled) {
            if(responseObject == null) {
               Log.e("Example.NetworkProcessor - Response: ", "Response is empty");
            } else {
               Log.i("Example.NetworkProcessor - Response: ", "ReturnCode=" + responseObject.getValue("ReturnCode"));
            }
         }
         return responseObject;
      }
   }

   /**
    * Called by each NetworkThread on its own thread when its post ends. Does nothing once
    * activeThread is null; otherwise it waits for the caller to release threadLock, then wakes it.
    */
   final synchronized void onThreadCompleted(NetworkThread completedThread) {
      if(this.loggingEnabled) {
         Log.i("Example.NetworkProcessor -DEBUG- threadCompleted: ", "a thread reports completion...");
      }

      if(this.activeThread != null) {
         // A failed attempt does not wake the caller while another attempt is still running
         if(completedThread.statusCode != 200 && this.threads.size() > 1) {
            Iterator iterator = this.threads.iterator();

            while(iterator.hasNext()) {
               NetworkThread thread = (NetworkThread)iterator.next();
               if(!thread.finished) {
                  return;
               }
            }
         }

         // Polls at most 30 times every 100 ms, about 3 s, for create to release threadLock, then
         // notifies anyway. The sleep holds this object's monitor, so a concurrent
         // startNetworkThread call blocks until this method returns.
         int attempts = 0;

         while(this.threadLock.isLocked() && attempts < 30) {
            if(this.loggingEnabled) {
               Log.i("Example.NetworkProcessor -DEBUG- threadCompleted: ", "waiting for the lock to be released...");
            }

            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               ;
            }

            ++attempts;
         }

         if(this.loggingEnabled) {
            Log.i("Example.NetworkProcessor -DEBUG- threadCompleted: ", "about to notify any waiting thread...");
         }

         // notifyAll needs the thread object's monitor, which create holds until it enters wait.
         synchronized(this.activeThread) {
            this.activeThread.notifyAll();
         }
      }

   }
}
