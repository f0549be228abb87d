/*
 * Binds a controller object to its background service. Below API 21 the library's own init does
 * this. From API 21 on, the controller's private mIsBound flag and mServiceConnection are read by
 * reflection, and the service intent is resolved to one explicit component. The service is then
 * started and bound with that connection, and the flag is set so a later call skips the bind.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

public class ControllerBinder {

    public static void bindController(Controller controller, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            controller.init();
            return;
        }

        boolean mIsBound;
        Field fldIsBound;
        ServiceConnection mServiceConnection;
        try {
            Class hostClass = controller.getClass();
            fldIsBound = hostClass.getDeclaredField("mIsBound");
            fldIsBound.setAccessible(true);
            mIsBound = fldIsBound.getBoolean(controller);

            Field fldServiceConnection = hostClass.getDeclaredField("mServiceConnection");
            fldServiceConnection.setAccessible(true);
            mServiceConnection = (ServiceConnection)fldServiceConnection.get(controller);
        } catch(Exception ex) {
            // Any reflection failure, such as a missing field, is rethrown as an unchecked
            // exception that wraps the cause.
            throw new RuntimeException(ex);
        }

        // Binds only once: a controller that is already bound, or one with no connection object,
        // is left as it is.
        if (!mIsBound && mServiceConnection != null) {
            Intent serviceIntent = resolveService(new Intent(IControllerService.class.getName()), context);
            if (serviceIntent == null)
                throw new RuntimeException("MOGA pivot app is not installed.");

            context.startService(serviceIntent);
            context.bindService( serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            try {
                fldIsBound.setBoolean(controller, true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private static Intent resolveService(Intent intent, Context context) {
        PackageManager pm = context.getPackageManager();
        List services = pm.queryIntentServices(intent, 0);
        // Exactly one matching service is required; none or several give null, which
        // bindController turns into an exception.
        if (services != null && services.size() == 1) {
            ResolveInfo service = (ResolveInfo) services.get(0);
            ServiceInfo serviceInfo = service.serviceInfo;
            // Setting the class name makes the intent explicit, which bindService requires from
            // API 21.
            intent.setClassName(serviceInfo.packageName, serviceInfo.name);
            return intent;
        }
        else {
            return null;
        }
    }

}
