/*
 * Holds the SDK's single Variable instance and builds it asynchronously. initialize passes the
 * configuration to VariableSupplier, which runs in a pool thread. Depending on the offline-mode
 * flag, it loads cached settings and requests an auth token, then binds the ConnectionManager
 * service and waits for it. A later stage runs a one-time preference cleanup and opens Realm. Only
 * then does it publish INSTANCE and dispatch the success callback through ThreadMarshaller.
 * instance() fails until that has happened.
 */
package com.welnemex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.PriorityMatrixLoader;
import com.welnemex.search.ProductManager;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

public class Variable {

    private final Configuration mConfig;
    private ConnectionManager connectionManager = null;
    private ProductManager productManager;
    private static Variable INSTANCE;

    /**
     * Runs inside the VariableSupplier constructor, which is evaluated on the thread that calls
     * initialize, so key setup and Realm.init happen before the asynchronous work starts.
     */
    private Variable(final Configuration builder) {
        mConfig = builder;
        VariableUtil.setupKeys(builder.getApplicationContext());
        Realm.init(builder.getApplicationContext());
    }


    public static Version getVersion(){
        // A new Version object is created on each call.
        return new Version("", "12.3.0", "Variable-Color-Framework");
    }

    /**
     * Guarded by a single global flag rather than one per package, so only the package passed on
     * the first run has its "<pkg>last_product_download" key removed. For example, package 42
     * removes "42last_product_download", and later packages are skipped.
     */
    private void applyFilterDatabaseNameChangeBugFix(final long pkg) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        if (!prefs.contains("filter_database_bug_fix_applied")) {
            prefs
                    .edit()
                    .putBoolean("filter_database_bug_fix_applied", true)
                    .remove(pkg + "last_product_download")
                    .apply();
        }
    }

    public interface OnVariableColorInitializeListener {
        void onInitialize(Variable variable);
    }

    public static void initialize(final Configuration builder,
                                  final OnVariableColorInitializeListener success,
                                  final OnErrorListener<VariableException> error) {

        // A repeat call is treated as already initialized when the developer tokens are equal and
        // non-null, or the subscription IDs are equal and positive. Two configurations that both
        // have subscription ID 0 and no token therefore initialize again.
        final Configuration current = INSTANCE == null ? null : INSTANCE.getConfiguration();

        if (current != null
                && ((current.developerToken != null && current.developerToken.equals(builder.developerToken))
                || (current.getSubscriptionID() > 0L && current.getSubscriptionID() == builder.getSubscriptionID()))) {
            Log.d("Variable-SDK", "Skipping Initialization...already init'd");
            // Even the skip path reports through ThreadMarshaller, so callers see the same
            // callback threading either way.
            ThreadMarshaller.dispatch(() -> success.onInitialize(INSTANCE));
            return;
        }

        // supplyAsync without an executor runs the supplier on the common ForkJoinPool, and the
        // thenApply stage runs after it. A null result from the supplier passes through the stages
        // unchanged and ends in the error callback.
        CompletableFuture
                .supplyAsync(new VariableSupplier(builder))
                .thenApply(variable -> {
                    if (variable == null) {
                        return null;
                    }
                    variable.applyFilterDatabaseNameChangeBugFix(builder.getPackageId());
                    // The second argument is true when the product manager reports that no
                    // download is needed.
                    RealmManager.openAndCheckRealm(builder.getPackageId(), !variable.productManager.isDownloadRequired());
                    return variable;
                })
                .thenAccept(variable -> {
                    if (variable == null) {
                        if (error != null) {
                            ThreadMarshaller.dispatch(() ->
                                    error.onError(new VariableException(VariableException.INITIALIZATION_FAILED, "Failed to initialize Variable SDK")));
                        }
                        return;
                    }
                    // INSTANCE is assigned before the success callback is queued, so instance()
                    // works inside that callback.
                    INSTANCE = variable;
                    ThreadMarshaller.dispatch(() -> success.onInitialize(variable));
                })
                .exceptionally((e -> {
                    Log.e("Variable-SDK", "initialization error", e);
                    if (error != null) {
                        ThreadMarshaller.dispatch(() -> error.onError(new VariableException(VariableException.INITIALIZATION_FAILED, "Failed to initialize Variable SDK", e)));
                    }
                    return null;
                }));

    }

    public static Variable instance() {
        // Throws NullPointerException with this message if called before initialization has
        // succeeded.
        return Objects.requireNonNull(INSTANCE, "Variable SDK instance was requested before initialized.");
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    public ConnectionManager getConnectionManager() {
        // Stays null if the bound service returned a binder that is not a
        // ConnectionManager.ServiceBinder.
        return connectionManager;
    }

    public ProductManager getProductManager() {
        return productManager;
    }

    private final static class VariableSupplier implements Supplier<Variable> {

        private final Configuration configuration;
        private final Variable variable;

        private VariableSupplier(final Configuration configuration) {
            this.configuration = configuration;
            this.variable = new Variable(configuration);
        }

        // Binds the connection service and blocks until it is connected.
        private void connectService() {
            // The product manager is created here, before binding, because initialize reads it
            // right after the supplier returns.
            variable.productManager = new ProductManager(configuration.getApplicationContext(), configuration.getPackageId(), configuration.getProductDownloadURLS());
            // The single-count latch is released on every connection, whatever the binder type.
            // The await has no timeout, so this thread waits until onServiceConnected runs.
            final CountDownLatch latch = new CountDownLatch(1);
            final ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service instanceof ConnectionManager.ServiceBinder) {
                        variable.connectionManager = ((ConnectionManager.ServiceBinder) service).getConnectionManager();
                    }
                    latch.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            final Intent service = new Intent(configuration.getApplicationContext(), ConnectionManager.class);
            // The device API key reaches the service only through this intent extra.
            service.putExtra("com.welnemex.intent.extras.api_key", this.configuration.deviceApiKey);
            this.configuration.getApplicationContext().bindService(service, conn, Context.BIND_AUTO_CREATE);

            try {
                latch.await();
            } catch (final InterruptedException e1) {
            }

        }

        @Override
        public Variable get() {
            // When the configuration is not in offline mode, the service is bound without loading
            // cache or authenticating.
            if (!configuration.isOfflineMode()) {
                connectService();
                return variable;
            }

            // Records whether cached configuration was found, which decides the fallback when the
            // network fails.
            boolean loaded = false;
            try {
                loaded = configuration.loadFromRealm();
                PriorityMatrixLoader.refresh(configuration.getApplicationContext());

                final JsonObject auth = AuthService.requestAuthToken(
                        configuration.getApplicationContext(),
                        configuration.getAuthenticationURL(),
                        "CAST_KEY_PLACEHOLDER",
                        configuration.developerToken);


                // The auth reply is stored in the configuration before the service is bound.
                configuration.saveFromJson(auth);
                connectService();
                return variable;
            } catch (NetworkException e) {
                e.printStackTrace();
                // Without cached settings, initialization fails by returning null. With them, the
                // SDK still binds the service and starts on the cached configuration.
                if (!loaded) {
                    return null;
                } else {
                    connectService();
                }
                return variable;

            } catch (Exception e) {
                // Any other exception fails initialization with its cause, reported as error 9002.
                throw new CompletionException(e);
            }
        }
    }

}
