/*
 * Process-wide singleton that loads service handlers by class name, wraps each in a
 * ServiceHandlerContextImpl and fans lifecycle and login events out to them. The bootstrap handler
 * is created first and started on the caller's thread. The others are started, then told the
 * current login state, on a new thread. Construction also registers the registry with
 * CommunicationHandler under CI_MODULE_NAME. The handler set is fixed at construction.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceHandlerRegistry {

    private static Object lock = new Object();
    private static ServiceHandlerRegistry instance = null;

    //Handler that is always created and started first
    private static String bootstrapHandler =
            "in.mpower.getactive.mapp.android.getactivemodulartwo.BootstrapServiceHandler";

    //Clients should add all their ServiceHandlers here
    private static String[] handlerClasses = {
            "in.mpower.getactive.mapp.android.activity.device.DeviceServiceHandlerImpl"
    };

    static final String LOG_TAG = "ServiceHandler";

    private Context _context;
    /**
     * Set during construction; if the bootstrap class cannot be made, createHandlers throws first.
     */
    private ServiceHandlerContextImpl _bootstrapContext = null;
    private List<ServiceHandlerContextImpl> _contexts = new ArrayList<>();
    /**
     * Set by start right after its thread is launched and cleared by stop.
     */
    private boolean _started = false;

    private ServiceHandlerRegistry(Context context) {
        this._context = context;
        GALogger.info(LOG_TAG, "ServiceHandlerRegistry:cnstrctr:");
        // A handler class that is missing, cannot be instantiated or is not a ServiceHandler
        // throws here, so getInstance fails and stores no instance.
        createHandlers();
        CommunicationHandler communicationHandler = CommunicationHandler.getInstance();
        // Registered only after the handlers exist, so the registry found through
        // CommunicationHandler already holds them.
        communicationHandler.registerCommunicationInterface(new CommunicationInterfaceImpl(),
                CI_MODULE_NAME, Collections.emptyList());
    }

    /**
     * The context passed on the first call is kept; later calls ignore their argument.
     */
    public static ServiceHandlerRegistry getInstance(final Context context) {
        if(instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceHandlerRegistry(context);
                }
            }
        }
        return  instance;
    }

    public void start() {
        if (_started) {
            return;
        }

        // The bootstrap handler starts synchronously before any other handler, while its login
        // notice comes from the thread below.
        _bootstrapContext.getHandler().start();
        // On one new thread, handlers start in list order. Then each gets the current login state:
        // a logged-in user gives onUserLogin to bootstrap first, then to every other handler.
        onNewThread(() -> {
            for(ServiceHandlerContextImpl context: _contexts) {
                ServiceHandler handler = context.getHandler();
                handler.start();
            }

            onLoginEvent(AuthManager.getInstance().isLoggedIn(),
                    AuthManager.getInstance().getCurrentLoggedInUser());
         });
        // This is set before the handlers finish starting, so a second start meanwhile returns at
        // once.
        _started = true;
    }

    public void onLogin(String userId) {
        // Each event gets its own new thread and the call returns at once, so two close events
        // have no fixed order between them.
        onLoginEventNT(true, userId);
    }

    public void onLogout(String userId) {
        onLoginEventNT(false, userId);
    }

    private void onLoginEventNT(boolean onLogin, String userId) {
        onNewThread(() -> {
            onLoginEvent(onLogin, userId);
        });
    }

    /**
     * Events go to the bootstrap handler first, then the others in creation order. An exception
     * stops delivery to the handlers after it.
     */
    private void onLoginEvent(boolean onLogin, String userId) {
        if(onLogin) {
            _bootstrapContext.getHandler().onUserLogin(userId);
        } else {
            _bootstrapContext.getHandler().onUserLogout(userId);
        }

        for (ServiceHandlerContextImpl context : _contexts) {
            if(onLogin) {
                context.getHandler().onUserLogin(userId);
            } else {
                context.getHandler().onUserLogout(userId);
            }

        }
    }

    private void onNewThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Runs on the caller's thread, bootstrap first; afterwards start may run the handlers again.
     */
    public void stop() {
        _bootstrapContext.getHandler().stop();
        for (ServiceHandlerContextImpl context: _contexts) {
            context.getHandler().stop();
        }
        _started = false;
    }

    private void createHandlers() {
        createHandler(bootstrapHandler, true);
        for (String handler : handlerClasses) {
            createHandler(handler, false);
        }
    }

    private void createHandler(String handler, boolean isBootstrap) {
        Object instance;
        try {
            // This needs an accessible no-argument constructor.
            instance = Class.forName(handler).newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to find the handler class " + handler);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to instantiate handler class " + handler);
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to instantiate handler class " + handler);
        }

        if(!ServiceHandler.class.isAssignableFrom(instance.getClass())) {
            throw new RuntimeException("Handler class is of wrong type " + handler);
        }

        // Building the context calls initialize, so every handler is initialized during
        // construction, in list order.
        ServiceHandlerContextImpl context = new ServiceHandlerContextImpl(_context, (ServiceHandler) instance);
        if(isBootstrap) {
            _bootstrapContext = context;
        } else {
            _contexts.add(context);
        }
    }

    /**
     * Asks only the non-bootstrap handlers, in list order. It returns the first non-null
     * notification and marks that context as the provider. null makes GAFGService build its
     * default.
     */
    public NotificationInfo getNotification() {
        for(ServiceHandlerContextImpl context : _contexts) {
            ServiceHandler handler = context.getHandler();
            NotificationInfo notificationInfo = handler.getNotification();
            if(notificationInfo != null) {
                context.setProvidedNotification(true);
                return notificationInfo;
            }
        }

        return null;
    }

    //***************************
    //Communication Interface classes
    //***************************
    public static final String CI_MODULE_NAME = "ServiceHandlerRegistry";
    /**
     * Exposes the registry through CommunicationHandler. Only getInterface returns something; the
     * other methods do nothing and return null or false.
     */
    private class CommunicationInterfaceImpl implements CommunicationInterface {
        @Override
        public ServiceHandlerRegistry getInterface() {
            return ServiceHandlerRegistry.this;
        }

        @Override
        public void navigate(Context context, String navKey, Intent intent) {

        }

        @Override
        public Object fetchData(String dataKey, Map<String, Object> params) {
            return null;
        }

        @Override
        public Object fetchData(String dataKey, Map<String, Object> params, CommunicationCallback callback) {
            return null;
        }

        @Override
        public boolean performAction(String actionKey) {
            return false;
        }

        @Override
        public boolean clearData() {
            return false;
        }
    }
}
