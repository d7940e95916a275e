// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.VolumeCategory, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

public interface VolumeCategory {
    String getId();

    String getName();

    String getDescription();

    interface Builder {
        Builder setId(String id);

        Builder setName(String name);

        Builder setDescription(String description);

        VolumeCategory build();
    }
}
