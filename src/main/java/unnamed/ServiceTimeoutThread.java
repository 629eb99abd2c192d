/*
 * Stops the given incoming-message service after a configured delay: run sleeps for
 * ssoclient.processIncomingMessageTimeout milliseconds, then calls stopSelf on the service's
 * service field. Interrupting the thread while it sleeps ends it without stopping anything.
 */
package unnamed;

import com.zaltavo.verizon.ssoengine.ProcessIncomingMessageService;

/**
 * Manages a timer for the period during which the service expects to process incoming SMS
 * messages. Once this period (ssoclient.processIncomingMessageTimeout) has passed,
 * the service is stopped.
 */

public final class ServiceTimeoutThread extends Thread
{
    private ProcessIncomingMessageService service;

    public ServiceTimeoutThread(ProcessIncomingMessageService service) {
        super();

        this.service = service;
    }

    @Override
    public final void run() {
        try {
            long serviceTimeoutInterval = Long.parseLong(SsoConfig.getDefault("ssoclient.processIncomingMessageTimeout"));
            sleep(serviceTimeoutInterval);
            this.service.service.stopSelf();
       } 
       catch (InterruptedException ex) {
           //ignore
       }
    }
}
