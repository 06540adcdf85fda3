package org.caldeto.testing;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Support-library 23.x wraps the activity's Resources (AppCompatActivity#getResources -> TintResources,
 * TintContextWrapper) through the public, deprecated constructor Resources(AssetManager, DisplayMetrics,
 * Configuration), which uses ClassLoader.getSystemClassLoader(). Under Robolectric that is the JVM's
 * class loader, outside the sandbox, so drawables that name a class (SDK 35's progress_large_material is a
 * com.android.internal.graphics.drawable.AnimationScaleListDrawable) fail with "Class is not a Drawable".
 * Give such Resources the sandbox's class loader instead, as a real device's boot class path would.
 */
@Implements(Resources.class)
public class SandboxClassLoaderResources extends ShadowResources {

    @RealObject
    private Resources real;

    @Implementation
    protected void __constructor__(ClassLoader classLoader) {
        ClassLoader loader = classLoader == null || classLoader == ClassLoader.getSystemClassLoader()
                ? Resources.class.getClassLoader()
                : classLoader;
        Shadow.invokeConstructor(Resources.class, real, ClassParameter.from(ClassLoader.class, loader));
    }
}
