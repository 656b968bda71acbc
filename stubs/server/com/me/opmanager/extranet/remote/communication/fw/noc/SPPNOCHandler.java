/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: a session to a probe logs what it is asked to send.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SPPNOCHandler {

    private static Logger logger = Logger.getLogger(SPPNOCHandler.class.getName());

    private static final SPPNOCHandler INSTANCE = new SPPNOCHandler();

    public static SPPNOCHandler getInstance() {
        return INSTANCE;
    }

    public Session getSession(String probeName) {
        return new Session(probeName);
    }

    public static class Session {

        private final String probeName;

        Session(String probeName) {
            this.probeName = probeName;
        }

        public void sendDataToPeer(DataObject dataObject, int notificationType, boolean isAsync) {
            logger.log(Level.INFO, "sendDataToPeer :: probe [ {0} ] :: type [ {1} ] :: {2}", new Object[] {probeName, notificationType, dataObject});
        }
    }
}
