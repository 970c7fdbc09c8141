/*
 * Callbacks the client runs on its reader thread for status and connection changes.
 */
package upm.strongswan.client;

import upm.strongswan.protocol.SswCtrl;

public interface StrongSwanEventListener {

    void statusChange(SswCtrl.StatusResponse statusResponse);

    void strongSwanDisconnect();

    void strongSwanConnect();

}
