/*
 * Identifiers shared with native code: the providers, and the keys of the key-value map a
 * provider is built from.
 */
package com.obvovel.adsystem;

public class Parameters {
    public enum EProviders {
        VUNGLE(0, "Vungle");

        private final int id;
        private final String name;

        EProviders(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The id native code passes to AdSystem.CreateProvider. */
        public int GetId() {
            return id;
        }

        /** The provider's name, which is also its class name in com.obvovel.adproviders. */
        public String GetName() {
            return name;
        }
    }

    /**
     * Keys of the Map<Integer, Object> handed to Provider.Factory.Build; they are ints because
     * the map is keyed by Integer.
     */
    public static class EKey {
        public static final int VUNGLE_APP_ID = 0;
    }
}
