/*
 * Static helpers that format numeric strings with the default locale's grouping, look up device
 * objects through the CommunicationHandler registry, and open a URL in a Chrome custom tab. The
 * device getters build on each other: getDeviceServiceInterface feeds both factory getters, each
 * factory feeds its manager getter, and getTaskManager sits on the BLE manager. A null at any link
 * makes every later getter return null. No state is kept between calls, so each getter repeats the
 * whole lookup from the registry.
 */
package in.mpower.getactive.mapp.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManagerFactory;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManagerFactory;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.common.utils.PermissionUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.text.NumberFormat;

public class CommonUtils {
    public static String formatNumberWithoutDecimal(String number) {
        // Throws NumberFormatException for text that is not a number and NullPointerException for
        // null. With a US-style default locale, "1234.56" gives "1,235", because fraction digits
        // are capped at zero and the value is rounded.
        double num = Double.parseDouble(number);
        NumberFormat df = NumberFormat.getInstance();
        df.setGroupingUsed(true);
        df.setMaximumFractionDigits(0);
        df.setMinimumIntegerDigits(1);
        return df.format(num);
    }

    public static String formatNumberWithDecimal(String number) {
        double num = Double.parseDouble(number);
        NumberFormat df = NumberFormat.getInstance();
        df.setGroupingUsed(true);
        // Up to two fraction digits with no minimum, so in a US-style locale "1234.5" gives
        // "1,234.5", "1234.567" gives "1,234.57" and "1234" gives "1,234".
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);
        // Forces at least one integer digit, so 0.5 prints as "0.5" and not ".5".
        df.setMinimumIntegerDigits(1);
        return df.format(num);
    }

    /**
     * Gets device service interface.
     *
     * @return the device service interface
     */
    public static DeviceServiceInterface getDeviceServiceInterface() {
        // The interface is fetched from the shared CommunicationHandler registry under the key
        // "DeviceServiceInterface". If nothing is registered under that key the result is null,
        // and every getter below passes that null on.
        CommunicationInterface communicationInterface = CommunicationHandler.getInstance().getCommunicationInterface("DeviceServiceInterface");
        if (communicationInterface != null) {
            // The registered wrapper's payload is cast directly, so whatever is registered under
            // this key must be a DeviceServiceInterface.
            return (DeviceServiceInterface) communicationInterface.getInterface();
        }
        return null;
    }

    /**
     * Gets ble device manager factory.
     *
     * @return the ble device manager factory
     */
    public static BLEDeviceManagerFactory getBLEDeviceManagerFactory() {
        DeviceServiceInterface deviceServiceInterface = getDeviceServiceInterface();
        if (deviceServiceInterface == null) {
            return null;
        }
        return deviceServiceInterface.getBleDeviceManagerFactory();
    }

    /**
     * Gets device manager factory.
     *
     * @return the device manager factory
     */
    public static DeviceManagerFactory getDeviceManagerFactory() {
        DeviceServiceInterface deviceServiceInterface = getDeviceServiceInterface();
        if (deviceServiceInterface == null) {
            return null;
        }
        return deviceServiceInterface.getDeviceManagerFactory();
    }

    /**
     * Gets ble device manager.
     *
     * @return the ble device manager
     */
    public static BLEDeviceManager getBLEDeviceManager() {
        BLEDeviceManagerFactory bleDeviceManagerFactory = getBLEDeviceManagerFactory();
        if (bleDeviceManagerFactory == null) {
            return null;
        }
        return bleDeviceManagerFactory.getDeviceManager();
    }

    /**
     * Gets device manager.
     *
     * @return the device manager
     */
    public static DeviceManager getDeviceManager() {
        DeviceManagerFactory deviceManagerFactory = getDeviceManagerFactory();
        if (deviceManagerFactory == null) {
            return null;
        }
        return deviceManagerFactory.getDeviceManager();
    }

    /**
     * Gets task manager.
     *
     * @return the tasks manager
     */
    public static TaskManager getTaskManager() {
        BLEDeviceManager bleDeviceManager = getBLEDeviceManager();
        if (bleDeviceManager == null) {
            return null;
        }
        return bleDeviceManager.getTaskManager();
    }

    public static void setupChromeTabs(String urlString, Context context) {
        // A null URL is reported to the user with a toast through the permission-denied toast
        // helper, and nothing is launched. An empty or malformed string still goes on to
        // Uri.parse.
        if (urlString == null) {
            PermissionUtils.showPermissionDeniedToast(context, "Found invalid url.");
        } else {
            // The back-arrow drawable is decoded as a bitmap and replaces the custom tab's default
            // close icon.
            Bitmap closeButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back_white);
            Uri url = Uri.parse(urlString);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setCloseButtonIcon(closeButton);

            // The top toolbar takes the header blue and the secondary toolbar the login blue from
            // the app's color resources.
            builder.setToolbarColor(ContextCompat.getColor(context, R.color.g2_header_blue));
            builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.g2_login_blue));
            CustomTabsIntent intent = builder.build();
            // ActivityNotFoundException, raised when no installed activity can handle the intent,
            // is rethrown as an unchecked IllegalStateException, so the caller's flow stops unless
            // it catches that. The cause's message is appended with no separator.
            try {
                intent.launchUrl(context, url);
            } catch (ActivityNotFoundException e) {
                throw new IllegalStateException("Problem with link to open in custom chrome tab" + e.getMessage());
            }
        }
    }
}
