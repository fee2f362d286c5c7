/*
 * Timer callback that requests status data from the device, skipping the request when no Modbus
 * link is active and the device is referencing. When both automatic-reference settings are 1, it
 * starts a new reference if the reference is invalid and none is running.
 */
package komm;

import data.Conf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import main.Main;

public class Periodicals implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        Main.log.finer("Periodicals Timer Action");
        if (Main.APP_MODBUS_CONN == false && Main.APP_DEVICE.isReferencing()) {
            return;
        }
        Main.log.finer("Periodicals requestStatusData");
        Main.APP_DEVICE.requestStatusData();

        if (Conf.getConfigValueInt("autoref_enabled") == 1 && Conf.getConfigValueInt("autoref_on_ref_invalid") == 1) {
            if (!Device.isRefOK() && !Main.APP_DEVICE.isReferencing()) {
                Main.log.fine("Reference on RefInvalid");
                Device.startReference();
            }
        }
    }
}
