// Stand-in for the Plasmo Voice API: su.plo.voice.api.addon.InjectPlasmoVoice, a plain stand-in written from the mod's calls.
package su.plo.voice.api.addon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an addon field that the loader sets to the voice server. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectPlasmoVoice {
}
