/*
 * Catalog of the GATT services and characteristics the app works with; each enum constant pairs a
 * UUID string with a short name. The static finders scan the enum values in order and return the
 * first match as an Optional, which is empty when nothing matches.
 */
package com.ellanex.sae.dockme.bluetoothNG;

import java.util.Optional;
import java.util.UUID;

public class PowerPlatformUUIDs {
    /**
     * Private so the class serves only as a holder of the finders and enums.
     */
    private PowerPlatformUUIDs() {
    }

    public static Optional<Service> findServiceByUuid(UUID uuidToFind) {
        for (Service service : Service.values()) {
            // UUID.equals compares by value, so a freshly parsed UUID matches; a null argument
            // throws NullPointerException.
            if (uuidToFind.equals(service.getUuid())) {
                return Optional.of(service);
            }
        }
        return Optional.empty();
    }


    public static Optional<Service> findServiceByName(String nameToFind) {
        for (Service service : Service.values()) {
            // Names match exactly and case-sensitively: "seatService" finds SEAT_SERVICE, while
            // "SeatService" finds nothing.
            if (nameToFind.equals(service.getName())) {
                return Optional.of(service);
            }
        }
        return Optional.empty();
    }

    public static Optional<Characteristic> findCharacteristicByUuid(UUID uuidToFind) {
        for (Characteristic characteristic : Characteristic.values()) {
            if (uuidToFind.equals(characteristic.getUuid())) {
                return Optional.of(characteristic);
            }
        }
        return Optional.empty();
    }

    public static Optional<Characteristic> findCharacteristicByName(String nameToFind) {
        for (Characteristic characteristic : Characteristic.values()) {
            // Same exact, case-sensitive match as findServiceByName; e.g. "tilt" finds TILT.
            if (nameToFind.equals(characteristic.getName())) {
                return Optional.of(characteristic);
            }
        }
        return Optional.empty();
    }

    public enum Service {
        SEAT_SERVICE("6164616D-6261-636F-A4C4-4E9C678AD2A0", "seatService"),
        DRIVE_SERVICE("6164616D-6261-636F-B4D4-4E9C678AD2A0", "driveService"),
        /**
         * UUID.fromString ignores hex case, so this mixed-case string parses the same as an
         * all-uppercase one.
         */
        DISCOVERY_SERVICE("6164616D-6261-636F-D15C-4E9C678Ad2A0", "discoveryService"),
        LIGHTING_CONTROL_SERVICE("6164616D-6261-636F-117E-4E9C678AD2A0", "lightingControlService");

        private final String uuidString;
        private final String name;

        Service(String uuidString, String name) {
            this.uuidString = uuidString;
            this.name = name;
        }

        public UUID getUuid() {
            // Parses on every call and returns a new UUID, so compare with equals, not ==.
            return UUID.fromString(uuidString);
        }

        public String getName() {
            return name;
        }
    }

    public enum Characteristic {
        RECLINE("6164616D-6261-636F-A4C4-4E9C678AD2A1", "recline", null),
        TILT("6164616D-6261-636F-A4C4-4E9C678AD2A2", "tilt", null),
        ELEVATION("6164616D-6261-636F-A4C4-4E9C678AD2A3", "elevation", null),
        LEGREST("6164616D-6261-636F-A4C4-4E9C678AD2A4", "legrest", null),
        /**
         * Only this constant carries a byte-format string; the others hold null.
         */
        LIGHTCOLOR("6164616D-6261-636F-117E-4E9C678AD2A1", "lightColor", "R|G|B|ColorMode");

        private final String uuidString;
        private final String name;
        private final String byteFormat;

        Characteristic(String uuidString, String name, String byteFormat) {
            this.uuidString = uuidString;
            this.name = name;
            this.byteFormat = byteFormat;
        }

        public UUID getUuid() {
            return UUID.fromString(uuidString);
        }

        public String getName() {
            return name;
        }

        public Optional<String> getByteFormat() {
            // Wraps the possibly null format so callers get an empty Optional instead of null.
            return Optional.ofNullable(byteFormat);
        }
    }

}
