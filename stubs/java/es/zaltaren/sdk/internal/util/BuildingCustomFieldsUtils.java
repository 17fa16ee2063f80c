// Stands in for the indoor positioning SDK's reader of building custom fields.
package es.zaltaren.sdk.internal.util;

import es.zaltaren.sdk.model.cartography.Building;

public final class BuildingCustomFieldsUtils {
    private BuildingCustomFieldsUtils() {
    }

    /**
     * A power-proximity building positions by the nearest beacon and needs no calibration.
     */
    public static boolean isPowerProximity(Building building) {
        return "true".equals(building.getCustomFields().get("power_proximity"));
    }
}
