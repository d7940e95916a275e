// Stand-in for the Plasmo Voice API: su.plo.voice.api.addon.annotation.Addon, a plain stand-in written from the mod's calls.
package su.plo.voice.api.addon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import su.plo.voice.api.addon.AddonLoaderScope;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Addon {
    String id();

    AddonLoaderScope scope();

    String version() default "";

    String[] authors() default {};
}
