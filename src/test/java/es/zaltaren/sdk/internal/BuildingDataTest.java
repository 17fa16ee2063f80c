/*
 * Drives two SDK fetch steps, the building POI callback and the retrying buildings loader, against
 * the data in SdkServices, and records everything they hand back.
 */
package es.zaltaren.sdk.internal;

import static org.junit.Assert.assertEquals;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The SDK's internal building and POI fetch steps, answered from the stand-in's data folder. */
public class BuildingDataTest {
    /**
     * Successes and errors go into one list in arrival order, so a test sees exactly how many
     * answers came and what each one was.
     */
    private final List<Object> answers = new ArrayList<>();
    private final Handler<Object> recorder = new Handler<Object>() {
        @Override
        public void onSuccess(Object result) {
            answers.add(result);
        }

        @Override
        public void onFailure(Error error) {
            answers.add(error);
        }
    };

    @Test
    public void buildingPoisCallbackChainsTheExteriorPois() {
        Poi entrance = new Poi("1001", null, Collections.emptyMap(), null);

        // The same recorder fills both handler slots; the callback answers once, with the given
        // POIs followed by the building's exterior POIs.
        new BuildingPoisCallback(SdkServices.container, recorder, "4815", SdkServices.dataSource, recorder)
                .onSuccess(Collections.singletonList(entrance));

        List<?> pois = (List<?>) answers.get(0);
        assertEquals(entrance, pois.get(0));
        assertEquals("parking", ((Poi) pois.get(1)).getCategory().getCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void retryingBuildingsHandlerMovesOnAfterAFailure() {
        BuildingsLoader loader = new BuildingsLoader();

        // Identifier "9999" is tried first and fails; its error is kept in loader.errors, and
        // loading goes on with "4815".
        BuildingsLoader.loadNext(loader, new ArrayList<>(), Arrays.asList("9999", "4815"),
                SdkServices.dataSource.createContext(), (Handler) recorder);

        assertEquals(8002, loader.errors.get(0).getCode());
        // Only one answer reaches the handler, the string "1/2", and the failure is never passed
        // to it.
        assertEquals(Collections.singletonList("1/2"), answers);
    }
}
