/*
 * Listens for server reboot requests. For each one, it stops VnetDevice updates, closes the
 * device, stops the NeoVIServer manager and then issues the reboot. The server gets a Rebooting
 * reply, which carries an error text only if the reboot call returned false. Other messages are
 * ignored.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.neoviserver.NeoVIServerManager;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

class RebootLinux$ListenState extends State
{
    RebootLinux$ListenState(final RebootLinux rebootLinux) {
    }
    
    @Override
    public void handleMessage(final Server.ServerMessage serverMessage) {
        if (serverMessage.hasRequestReboot()) {
            VnetDevice.getInstance().stopUpdates();
            VnetDevice.getInstance().closeDevice();
            NeoVIServerManager.getInstance().stop();
            // The device and server are shut down first, so they are released before the reboot.
            final boolean rebooted = DeviceInfo.rebootDevice();
            final Client.Rebooting.Builder builder = Client.Rebooting.newBuilder();
            if (!rebooted) {
                builder.setError("Failed to issue reboot command");
            }
            ConnectionManager.getInstance().sendBuilder(builder);
        }
    }
}
