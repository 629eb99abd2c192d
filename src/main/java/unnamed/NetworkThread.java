/*
 * Runs one HTTP POST on its own thread for NetworkProcessor and records the outcome in
 * package-visible fields the processor reads: response and statusCode on a reply, exception on a
 * failure. However the post ends, finished is set and the owner's onThreadCompleted is called
 * from this thread.
 */
package unnamed;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

final class NetworkThread extends Thread {
   private NetworkProcessor owner;
   HttpClient client;
   private HttpPost request;
   HttpResponse response;
   Exception exception;
   boolean finished;
   /**
    * -1 means no status was received.
    */
   int statusCode = -1;

   public NetworkThread(NetworkProcessor owner, HttpClient client, HttpPost request) {
      this.owner = owner;
      this.client = client;
      this.request = request;
   }

   @Override
   public final void run() {
      this.finished = false;

      try {
         if(this.owner.loggingEnabled) {
            ++this.owner.executionCount;
            Log.i("Example.NetworkProcessor -DEBUG- NetworkThread: ", "(" + this.owner.executionCount + ") executing http post to SPC...");
         }

         this.response = this.client.execute(this.request);
         this.statusCode = this.response.getStatusLine().getStatusCode();
      } catch (Exception e) {
         // I/O and any other failure alike, leaving response null and statusCode -1.
         this.exception = e;
      }

      // Set before the callback so the owner's scan sees this thread as finished.
      this.finished = true;
      this.owner.onThreadCompleted(this);
   }
}
