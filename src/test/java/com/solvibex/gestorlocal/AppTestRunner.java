package com.solvibex.gestorlocal;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Starts the app as Android does: the manifest's content providers (androidx.startup, which
 * starts WorkManager, and the FileProvider) are installed before App.onCreate. Robolectric has
 * this step but leaves it off unless asked. Each test is a new install, in folders of its own:
 * what the last test's process kept of its folders (the database singleton, WorkManager and
 * the startup record that started it, FileProvider's roots) is dropped.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        Field database = staticField(sandbox, "com.solvibex.gestorlocal.data.DatabaseManager", "instance");
        Object last = database.get(null);
        if (last != null) last.getClass().getMethod("checkpointAndClose").invoke(last);
        database.set(null, null);
        Map<?, ?> roots = (Map<?, ?>) staticField(sandbox, "androidx.core.content.FileProvider", "sCache").get(null);
        roots.clear();
        for (String work : new String[]{"sDelegatedInstance", "sDefaultInstance"}) staticField(sandbox, "androidx.work.impl.WorkManagerImpl", work).set(null, null);
        staticField(sandbox, "androidx.startup.AppInitializer", "sInstance").set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static Field staticField(Sandbox sandbox, String type, String name) throws Exception {
        Field field = sandbox.getRobolectricClassLoader().loadClass(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
