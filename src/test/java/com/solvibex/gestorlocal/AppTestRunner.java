package com.solvibex.gestorlocal;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the app as Android does: the manifest's content providers (androidx.startup, which
 * starts WorkManager, and the FileProvider) are installed before App.onCreate. Robolectric has
 * this step but leaves it off unless asked. Each test is a new install: the database singleton
 * of the last test, which points into that test's files, is dropped.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        Field database = sandbox.getRobolectricClassLoader().loadClass("com.solvibex.gestorlocal.data.DatabaseManager").getDeclaredField("instance");
        database.setAccessible(true);
        Object last = database.get(null);
        if (last != null) last.getClass().getMethod("checkpointAndClose").invoke(last);
        database.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
