/*
 * Keeps the state of one loaded indoor building in a single shared instance: floors, POIs indexed
 * by category code, icons per category, and navigation events per floor. loadBuilding runs a chain
 * of loaders. It fetches the building list and finds the id, fetches that building's info and
 * collects its events, then sorts the floors and indexes POIs, and finally loads category icons
 * before calling MapListener.onLoaded. cancelLoads and reset discard the sub-loaders and the
 * collected state, so a cancelled chain's late callbacks are ignored. The getters read fields that
 * stay null until the first loadBuilding call.
 */
package indoor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import app.navigation.NavigationUtils;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class IndoorMapManager {
    /**
     * Eagerly created single instance returned by getInstance.
     */
    private static final IndoorMapManager instance = new IndoorMapManager();

    /**
     * Keyed by the event's floor id as a string; holds only events whose "category" custom field
     * is "navigation".
     */
    private Map<String, Set<ZaltarenEvent>> eventsByFloor;

    /**
     * Distinct categories found among the building's POIs, sorted by code in indexPois.
     */
    private List<PoiCategory> categories;

    /**
     * Scans every category's map and returns the first POI with that id, or null.
     */
    public Poi getPoi(String poiId) {
        for (Map<String, Poi> poisMap : poisByCategory.values())
            if (poisMap.containsKey(poiId))
                return poisMap.get(poiId);
        return null;
    }

    /**
     * Returns a new map each time, so callers cannot change the index; an unknown code gives an
     * empty map.
     */
    public Map<String, Poi> getPoisByCategory(String category) {
        Map<String, Poi> map = new HashMap<>();
        Map<String, Poi> categoryPois = poisByCategory.get(category);
        if (categoryPois != null) {
            map.putAll(categoryPois);
        }
        return map;
    }

    /**
     * A null category, or one with no POIs, yields an empty set.
     */
    public Set<Poi> getPoisOfCategory(PoiCategory category) {
        Set<Poi> pois = new HashSet<>();
        if (category != null) {
            Map<String, Poi> poisMap = poisByCategory.get(category.getCode());
            if (poisMap != null)
                pois.addAll(poisMap.values());
        }
        return pois;
    }

    /**
     * The code must be non-null because equals is called on it; returns null when no category
     * matches.
     */
    public PoiCategory getCategoryByCode(String code) {
        for (PoiCategory category : categories)
            if (code.equals(category.getCode()))
                return category;
        return null;
    }

    /**
     * Index 0 holds the normal icon and index 1 the selected one, the same layout setCategoryIcon
     * writes. The category must already have icons stored under its code.
     */
    public Bitmap getCategoryIcon(PoiCategory category, boolean normal) {
        return categoryIcons.get(category.getCode())[normal ? 0 : 1];
    }

    public List<PoiCategory> getCategories() {
        return categories;
    }

    /**
     * Returns the first floor with that level, or null.
     */
    public Floor getFloorByLevel(int level) {
        for (Floor floor : floors)
            if (floor.getLevel() == level)
                return floor;
        return null;
    }

    public Floor getFloorById(String id) {
        for (Floor floor : floors)
            if (floor.getIdentifier().equals(id))
                return floor;
        return null;
    }

    public int getDefaultFloorLevel() {
        return defaultFloorLevel;
    }

    /**
     * Returns null for a floor with no navigation events.
     */
    public Set<ZaltarenEvent> getEventsByFloor(String floorId) {
        return eventsByFloor.get(floorId);
    }

    public interface MapListener {

        void onLoaded();

        void onError(String error);

        void onCancelled();

    }

    private FloorLoader floorLoader;
    private MapListener listener;
    private BuildingInfoLoader buildingInfoLoader;
    private CategoryIconLoader categoryIconLoader;
    private BuildingListLoader buildingsLoader;
    private List<Floor> floors;
    private BuildingInfo buildingInfo;
    /**
     * Each value is a two-slot array: normal icon at index 0, selected icon at index 1.
     */
    private Map<String, Bitmap[]> categoryIcons;
    private Map<String, Map<String, Poi>> poisByCategory;
    private Activity activity;

    /**
     * Becomes true only once icons have been delivered; loadBuilding uses it to skip reloading the
     * same building.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Set from NavigationUtils once the building is found, and reset to 0.
     */
    private int defaultFloorLevel;

    /**
     * Creates the two-slot array on the first icon for a code. For example, storing a normal icon
     * first gives [normal, null], and the following selected icon fills index 1.
     */
    private synchronized void setCategoryIcon(PoiCategory category, boolean normal, Bitmap bitmap) {
        synchronized (categoryIcons) {
            if (categoryIcons.containsKey(category.getCode()))
                categoryIcons.get(category.getCode())[normal ? 0 : 1] = bitmap;
            else {
                Bitmap[] array = new Bitmap[2];
                array[normal ? 0 : 1] = bitmap;
                categoryIcons.put(category.getCode(), array);
            }
        }
    }

    private void indexPois(BuildingInfo buildingInfo) {
        // POIs with no category are skipped. A category joins the list only when its code is first
        // seen, so the list holds one entry per code.
        for (Poi poi : buildingInfo.getIndoorPOIs()) {
            if (poi.getCategory() != null) {
                if (!poisByCategory.containsKey(poi.getCategory().getCode())) {
                    poisByCategory.put(poi.getCategory().getCode(), new HashMap<String, Poi>());
                    categories.add(poi.getCategory());
                }
                poisByCategory.get(poi.getCategory().getCode()).put(poi.getIdentifier(), poi);
            }
        }


        // Orders by code with null codes first, so category order follows the codes.
        Collections.sort(categories, new Comparator<PoiCategory>() {
            @Override
            public int compare(PoiCategory o1, PoiCategory o2) {
                if (o1.getCode() == null) {
                    return -1;
                }
                if (o2.getCode() == null) {
                    return 1;
                }
                if (o1.getCode().equals(o2.getCode())) {
                    return 0;
                }
                return o1.getCode().compareTo(o2.getCode());
            }

        });

        // With no categories, onLoaded is called directly and loaded stays false, so a later
        // loadBuilding for the same id loads it again.
        if (categories.size() > 0) {
            CategoryIconLoader.IconCallback categoryIconsCallback = new CategoryIconLoader.IconCallback() {
                @Override
                public void onLoaded(Map<PoiCategory, CategoryIconLoader.CategoryIconPair> result) {
                    for (Map.Entry<PoiCategory, CategoryIconLoader.CategoryIconPair> entry : result.entrySet()) {
                        setCategoryIcon(entry.getKey(), true, entry.getValue().getNormalIcon());
                        setCategoryIcon(entry.getKey(), false, entry.getValue().getSelectedIcon());
                    }
                    // The listener is notified before loaded is set to true.
                    listener.onLoaded();
                    loaded.set(true);
                }

                @Override
                public void onError(String error) {
                    // State is reset before the error reaches the listener, so the listener sees
                    // an empty manager.
                    cancelLoads();
                    listener.onError(error);
                }
            };

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            // Integer division truncates before scaling. For example, 1080 px gives 10 * 10 = 100,
            // and 1079 px also gives 100.
            width = (width / 100) * 10; // 10% of screen width

            categoryIconLoader.loadIcons(categories, width, categoryIconsCallback);
        } else {
            listener.onLoaded();
        }
    }

    /**
     * Reuses the stored data only after a completed load of the same building id. Otherwise it
     * resets all state and starts the list, info and icon chain again.
     */
    public void loadBuilding(final Activity activity, final String buildingId, MapListener listener) {
        this.activity = activity;
        if (loaded.get() && buildingInfo != null && buildingInfo.getBuilding().getIdentifier().equals(buildingId)) {
            listener.onLoaded();
        } else {
            // Pending loaders are cancelled before being replaced, so their callbacks fail their
            // isActive checks and reach neither the old nor the new listener.
            this.listener = listener;
            cancelLoads();
            floors = new ArrayList<>();
            categories = new ArrayList<>();
            categoryIcons = new HashMap<>();
            poisByCategory = new HashMap<>();

            eventsByFloor = new HashMap<>();


            buildingInfoLoader = new BuildingInfoLoader();
            floorLoader = new FloorLoader();
            categoryIconLoader = new CategoryIconLoader();
            buildingsLoader = new BuildingListLoader();

            BuildingListLoader.BuildingsCallback buildingsCallback = new BuildingListLoader.BuildingsCallback() {

                @Override
                public void onLoaded(List<Building> buildings) {
                    Building finalBuilding = null;
                    // The loop does not stop at a match, so with duplicate ids the last matching
                    // building wins.
                    for (Building building : buildings) {
                        if (buildingId.equals(building.getIdentifier())) {
                            finalBuilding = building;
                        }
                    }
                    if (finalBuilding != null) {

                        BuildingInfoLoader.BuildingInfoCallback buildingInfoCallback = new BuildingInfoLoader.BuildingInfoCallback() {

                            @Override
                            public void onError(String error) {
                                cancelLoads();
                                IndoorMapManager.this.listener.onError(error);
                            }

                            @Override
                            public void onCancelled() {
                                cancelLoads();
                                IndoorMapManager.this.listener.onCancelled();
                            }

                            @Override
                            public void onLoaded(BuildingInfo buildingInfo) {
                                IndoorMapManager.this.buildingInfo = buildingInfo;
                                // Events are grouped by floor before onBuildingInfoLoaded sorts
                                // floors and starts icon loading.
                                for (ZaltarenEvent buildingEvent : buildingInfo.getEvents()) {
                                    if ("navigation".equals(buildingEvent.getCustomFields().get("category"))) {
                                        String idFloor = String.valueOf(buildingEvent.getFloor_id());
                                        if (!IndoorMapManager.this.eventsByFloor.containsKey(idFloor)) {
                                            IndoorMapManager.this.eventsByFloor.put(idFloor, new HashSet<ZaltarenEvent>());
                                        }
                                        IndoorMapManager.this.eventsByFloor.get(idFloor).add(buildingEvent);
                                    }
                                }
                                onBuildingInfoLoaded(buildingInfo);
                            }
                        };
                        buildingInfoLoader.loadBuildingInfo(activity, finalBuilding, buildingInfoCallback);
                        // The default floor is computed from the list entry right after the info
                        // request starts, not from the fetched info.
                        defaultFloorLevel = NavigationUtils.getDefaultFloor(finalBuilding);
                    } else {
                        cancelLoads();
                        IndoorMapManager.this.listener.onError("Building not found");
                    }
                }

                @Override
                public void onError(String error) {
                    // Errors from the list step go straight to the listener without calling
                    // cancelLoads.
                    IndoorMapManager.this.listener.onError(error);
                }

                @Override
                public void onCancelled() {
                    IndoorMapManager.this.listener.onCancelled();
                }
            };

            buildingsLoader.loadBuildings(activity, buildingsCallback);
        }
    }

    /**
     * Cancels every sub-loader, then resets the data. reset leaves buildingsLoader and
     * eventsByFloor as they are.
     */
    public void cancelLoads() {
        loaded.set(false);
        if (buildingsLoader != null) {
            buildingsLoader.cancel();
        }
        if (buildingInfoLoader != null) {
            buildingInfoLoader.cancel();
        }
        if (categoryIconLoader != null) {
            categoryIconLoader.cancel();
        }
        if (floorLoader != null) {
            floorLoader.cancel();
        }

        reset();
    }

    /**
     * Drops the listener and activity held by the single instance, which is the same object as
     * this.
     */
    public void clearListener() {
        if (getInstance().listener !=null) {
            getInstance().listener = null;
        }
        getInstance().activity = null;
    }

    /**
     * Replaces the collections with new empty ones rather than clearing them, so lists already
     * handed out through getters keep their contents.
     */
    public void reset() {
        floors = new ArrayList<>();
        categories = new ArrayList<>();
        categoryIcons = new HashMap<>();
        poisByCategory = new HashMap<>();
        buildingInfoLoader = null;
        floorLoader = null;
        categoryIconLoader = null;
        buildingInfo = null;
        defaultFloorLevel = 0;
    }

    /**
     * Depends on floorLoader from a load started by loadBuilding; reset and cancelLoads set it to
     * null.
     */
    public void loadFloorMap(FloorLoader.FloorCallback callback, int floorLevel) {
        Floor floor = getFloorByLevel(floorLevel);
        if (floor != null)
            floorLoader.loadFloor(floor, callback);
        else
            callback.onError("Floor not found");
    }

    public void onBuildingInfoLoaded(BuildingInfo buildingInfo) {
        floors.clear();
        for (Floor floor : buildingInfo.getFloors()) {
            floors.add(floor);
        }
        Collections.sort(floors, new Comparator<Floor>() {
            @Override
            public int compare(Floor o1, Floor o2) {
                // Sorts by level in descending order. Levels 0, 2, 1 become 2, 1, 0. Equal levels
                // never compare as 0.
                return o1.getLevel() < o2.getLevel() ? 1 : -1;
            }
        });

        indexPois(buildingInfo);
    }

    public static IndoorMapManager getInstance() {
        return instance;
    }


    public int getFloorIndex(Floor selectedFloor) {
        // Position in the descending floor list, or -1 if the floor is not present.
        return this.floors.indexOf(selectedFloor);
    }

    public List<Floor> getFloors() {
        return floors;
    }

    public BuildingInfo getBuildingInfo() {
        return buildingInfo;
    }
}
