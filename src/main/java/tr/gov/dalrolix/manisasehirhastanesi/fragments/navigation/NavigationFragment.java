/*
 * Drives the panel under an indoor map: a floor picker that grows and shrinks by animating a
 * RecyclerView's height, a text line, and two image buttons. The fragment registers with EventBus
 * for its whole lifetime and handles building, floor, POI and route events on the main thread.
 * Before calling any show method, each handler stores a NavigationState ordinal in stateOrdinal,
 * because resetViewsForState reads it to decide text size, visibility and icons. When a route
 * arrives without a live indication, indicationIndex tracks the step the buttons page through.
 * Outgoing events are PoiNavigationEvent, FloorChangedEvent and IndicationEvent.
 */
package tr.gov.dalrolix.manisasehirhastanesi.fragments.navigation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;

import app.adapters.FloorSelectAdapter;

import indoor.IndoorMapManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.BuildingSelectedEvent;
import events.FloorChangedEvent;
import events.FloorSelectedEvent;
import events.IndicationEvent;
import events.PoiNavigationEvent;
import events.PoiSelectedEvent;
import events.RouteIndicationEvent;

import app.navigation.NavigationUtils;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

public class NavigationFragment extends Fragment {

	private static final String TAG = NavigationFragment.class.getSimpleName();

	private RecyclerView floorRecyclerView;
	private FloorSelectAdapter floorAdapter;
	private Button floorButton;
	private String floorLabel;
	/**
	 * Expanded height of the floor list in pixels, read from a dimension resource; it is where
	 * expandFloorList ends and collapseFloorList starts.
	 */
	private int floorViewMaxHeight;
	/**
	 * Holds only the most recent collapse animator; expandFloorList keeps its animator in a local
	 * variable instead.
	 */
	private ValueAnimator heightAnimator;
	private Dialog dialog;
	private TextView roomView;
	private ImageButton navButton;
	private ImageButton navDisButton;
	/**
	 * In milliseconds, as ValueAnimator.setDuration expects, for both the expand and the collapse
	 * animation.
	 */
	private final int animationDuration = 250;
	/**
	 * Stores NavigationState.X.ordinal() rather than the enum, and every read compares against
	 * ordinal(), so only values produced that way may be stored here.
	 */
	private AtomicInteger stateOrdinal = new AtomicInteger(0);
	/**
	 * Position in route.getIndications() while stepping a route with the buttons; showRoute sets
	 * it back to 0.
	 */
	private AtomicInteger indicationIndex = new AtomicInteger(0);

	/**
	 * ROUTE is chosen when a route event carries an indication, and ROUTEWITHOUTNAVIGATION when it
	 * carries none and the buttons step through the route instead.
	 */
	enum NavigationState {
		NONE, POI, CATEGORY, ROUTE, ROUTEWITHOUTNAVIGATION
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_navigation, container, false);
	}

	/**
	 * Disables forward on the last indication and back on the first. Example: with 3 indications
	 * and index 2, forward is off and back is on; a route with one indication turns both off.
	 */
	private void updateNavButtons(Route route){
		if(indicationIndex.get()==(route.getIndications().size()-1)){
			navButton.setEnabled(false);
		}else{
			navButton.setEnabled(true);
		}

		if(indicationIndex.get()== 0){
			navDisButton.setEnabled(false);
		}else{
			navDisButton.setEnabled(true);
		}
	}

	/**
	 * Installs no-op listeners so that closures left by a previous POI or route can no longer post
	 * events or step indications.
	 */
	private void clearNavListeners() {
		resetViewsForState();
		navButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		navDisButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

	/**
	 * Shrinks the list from floorViewMaxHeight to the button's measured height, then swaps the
	 * list for the button. floor must be non-null, since its level is read when the animation
	 * ends.
	 */
	private void collapseFloorList(Floor floor){
		heightAnimator = ValueAnimator.ofInt(floorViewMaxHeight, floorButton.getMeasuredHeight());
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer) valueAnimator.getAnimatedValue();
				// Changing height on the params and setting them back forces a relayout on every
				// animation frame.
				ViewGroup.LayoutParams layoutParams = floorRecyclerView.getLayoutParams();
				layoutParams.height = val;
				floorRecyclerView.setLayoutParams(layoutParams);
			}
		});
		heightAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// With level 2 the button reads "<floorLabel> : 2".
				floorButton.setText(floorLabel + " : " + floor.getLevel());
				floorButton.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the list's layout space, unlike GONE.
				floorRecyclerView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		heightAnimator.setDuration(animationDuration);
		heightAnimator.start();
	}

	/**
	 * Safe to call with no dialog or one already dismissed; the field is cleared in either case.
	 */
	private void dismissDialog(){
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = null;
	}

	/**
	 * Runs the collapse in reverse, showing the list and hiding the button as soon as it starts;
	 * the list stays open until a floor pick runs collapseFloorList.
	 */
	private void expandFloorList() {
		ValueAnimator expandAnimator = ValueAnimator.ofInt(floorButton.getMeasuredHeight(),floorViewMaxHeight);
		expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = floorRecyclerView.getLayoutParams();
				layoutParams.height = val;
				floorRecyclerView.setLayoutParams(layoutParams);
			}
		});
		expandAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				floorButton.setVisibility(View.INVISIBLE);
				floorRecyclerView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {

			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		expandAnimator.setDuration(animationDuration);
		expandAnimator.start();
	}

	/**
	 * The name comes from the POI's custom fields keyed by language.toString(). Forward posts
	 * PoiNavigationEvent with false and the other button with true; the building identifier is
	 * read at click time, not when the POI is shown.
	 */
	private void showPoi(final Poi poi, final ELanguage language) {
		resetViewsForState();
		roomView.setText(poi.getCustomFields().get(language.toString()));
		navButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new PoiNavigationEvent(IndoorMapManager.getInstance().getBuildingInfo().getBuilding().getIdentifier(), poi, false));
			}
		});
		navDisButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new PoiNavigationEvent(IndoorMapManager.getInstance().getBuildingInfo().getBuilding().getIdentifier(), poi, true));
			}
		});
	}

	/**
	 * Shows a fixed hint text; the no-op listeners pair with CATEGORY hiding both buttons.
	 */
	private void showPoiCategory(final PoiCategory category, final ELanguage language) {
		resetViewsForState();
		roomView.setText(getActivity().getString(R.string.info_text_poi_category));
		navButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		navDisButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	private void showRoute(final Route route, final Indication indication, final ELanguage language) {
		resetViewsForState();

		// With a live indication, the buttons stay hidden in ROUTE state and get inert listeners;
		// later indications come through onMessage(RouteIndicationEvent).
		if (indication != null) {
			navButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			navDisButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {}
			});
			showIndication(route, indication, language);
		} else {
			// Step through the route's indications with the buttons
			navButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves forward only before the last index. With 4 indications at index 3
					// nothing changes, and only the button states are refreshed.
					if(indicationIndex.get()<route.getIndications().size()-1){
						int newIdx = indicationIndex.incrementAndGet();
						Indication indication = route.getIndications().get(newIdx);
						showIndication(route,indication,language);
					}
					// Refreshing after every click disables the button that has reached an end of
					// the route.
					updateNavButtons(route);
				}
			});

			navDisButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(indicationIndex.get()>=0){
						int newIdx = indicationIndex.decrementAndGet();
						Indication indication = route.getIndications().get(newIdx);
						showIndication(route,indication,language);
					}
					updateNavButtons(route);
				}
			});


			// Both listeners share this counter, so resetting it here restarts paging for the new
			// route. The route needs at least one indication, or get(0) throws
			// IndexOutOfBoundsException.
			indicationIndex.set(0);
			Indication firstIndication = route.getIndications().get(indicationIndex.get());
			updateNavButtons(route);
			showIndication(route, firstIndication, language);
		}

	}

	/**
	 * Starts every state from both buttons enabled with the accessible and non-accessible icons,
	 * then applies the current state: NONE and ROUTE hide the buttons at 12sp, CATEGORY hides them
	 * at 16sp, POI shows them at 16sp, and ROUTEWITHOUTNAVIGATION shows them at 12sp.
	 */
	private void resetViewsForState() {
		navButton.setEnabled(true);
		navDisButton.setEnabled(true);
		navButton.setImageResource(R.drawable.route_nonaccessible_route);
		navDisButton.setImageResource(R.drawable.route_accessible_route);
		if (stateOrdinal.get() == NavigationState.NONE.ordinal()) {
			roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			roomView.setVisibility(View.VISIBLE);
			navDisButton.setVisibility(View.INVISIBLE);
			navButton.setVisibility(View.INVISIBLE);
		} else if (stateOrdinal.get() == NavigationState.POI.ordinal()) {
			roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			roomView.setVisibility(View.VISIBLE);
			navButton.setVisibility(View.VISIBLE);
			navDisButton.setVisibility(View.VISIBLE);
		} else if (stateOrdinal.get() == NavigationState.CATEGORY.ordinal()) {
			roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			roomView.setVisibility(View.VISIBLE);
			navButton.setVisibility(View.INVISIBLE);
			navDisButton.setVisibility(View.INVISIBLE);
		} else if (stateOrdinal.get() == NavigationState.ROUTE.ordinal()) {
			roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			roomView.setVisibility(View.VISIBLE);
			navButton.setVisibility(View.INVISIBLE);
			navDisButton.setVisibility(View.INVISIBLE);
		}else if (stateOrdinal.get() == NavigationState.ROUTEWITHOUTNAVIGATION.ordinal()) {
			roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			roomView.setVisibility(View.VISIBLE);
			navButton.setVisibility(View.VISIBLE);
			navDisButton.setVisibility(View.VISIBLE);
			// Only manual stepping turns the buttons into next and previous arrows.
			navButton.setImageResource(R.drawable.icon_circle_arrow_right);
			navDisButton.setImageResource(R.drawable.icon_circle_arrow_left);
		}
		// Text size and visibility were changed above, so each view is asked to lay out again.
		roomView.requestLayout();
		navButton.requestLayout();
		navDisButton.requestLayout();
		// Events still arrive while the parent's view is destroyed (e.g. on a back stack), and then
		// this fragment has no view.
		if (getView() != null)
			getView().requestLayout();
	}

	@Override
	public void onPause() {
		// Closes any open dialog when the fragment pauses, before the superclass handles the
		// pause.
		dismissDialog();
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Resources need an attached context, so they are read here along with the view lookups.
		// clearNavListeners then applies the NONE layout, because stateOrdinal starts at 0.
		floorLabel = getString(R.string.floor);
		floorViewMaxHeight = (int) getContext().getResources().getDimension(R.dimen.max_height_floor_view);
		floorRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_floors);
		floorButton = (Button) view.findViewById(R.id.button_floor);
		roomView = (TextView) view.findViewById(R.id.room_view);
		navButton = (ImageButton) view.findViewById(R.id.nav_button);
		navDisButton = (ImageButton) view.findViewById(R.id.nav_dis_button);
		clearNavListeners();
		roomView.setText(getActivity().getString(R.string.showcase_search_button_content));
	}

	public void showIndication(Route route , Indication indication, ELanguage language){
		// The text is always displayed, but the event gets it only for a step over 5 distance
		// units or one that changes floor. For example, a step of 3 on the same floor posts null,
		// while a step of 6 posts the text.
		String indicationText = NavigationUtils.indicationText(getActivity(), language, indication);
		roomView.setText(indicationText);
		// Short indications that stay on the same floor send no text
		String eventText = indication.getDistance() > 5 || indication.getDistanceToNextLevel() != 0 ? indicationText : null;
		// Without live navigation, send the step's origin and bearing for drawing the arrow
		if(NavigationState.ROUTEWITHOUTNAVIGATION.ordinal() == stateOrdinal.get()) {
			// Takes the start of the origin step and the end of the destination step. floorLevel
			// stays null if the destination floor id is not found, and the bearing is computed
			// between those two points.
			Point routeAndFloorOrigin = route.getStep(indication.getStepIdxOrigin()).getFrom();
			Point routeAndFloorDestination = route.getStep(indication.getStepIdxDestination()).getTo();
			Floor destinationFloor = IndoorMapManager.getInstance().getFloorById(routeAndFloorDestination.getFloorIdentifier());
			Integer floorLevel = destinationFloor != null ? destinationFloor.getLevel() : null;
			Float bearingFromOriginToDestination = (float) NavigationUtils.computeBearing(
					routeAndFloorOrigin, routeAndFloorDestination);
			EventBus.getDefault().post(new IndicationEvent(routeAndFloorOrigin, floorLevel, bearingFromOriginToDestination, eventText,
					indication.getStepIdxOrigin()));
		}
		else{
			// Live navigation only needs the text and the origin step index.
			EventBus.getDefault().post(new IndicationEvent(eventText,
					indication.getStepIdxOrigin()));
		}
	}

	/**
	 * Collapses the list to the chosen floor. Highlighting and scrolling wait until a building
	 * event has built the adapter.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(FloorSelectedEvent event) {
		collapseFloorList(event.getFloor());
		if (floorAdapter != null) {
			floorAdapter.setSelectedIndex(IndoorMapManager.getInstance().getFloorIndex(event.getFloor()));
			floorRecyclerView.scrollToPosition(IndoorMapManager.getInstance().getFloorIndex(event.getFloor()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subscription lasts from onCreate to onDestroy, longer than the view, so handlers can
		// run while getView() is null.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(BuildingSelectedEvent event) {
		// Without building info nothing is rebuilt, and the picker keeps its previous adapter and
		// listener.
		if (event == null || event.getBuildingInfo() == null) {
			return;
		}
		List<Floor> floors = IndoorMapManager.getInstance().getFloors();

		// The default floor starts highlighted; indexOf gives -1 if that floor is missing from the
		// list.
		floorAdapter = new FloorSelectAdapter(
				getContext(),
				floors,
				floors.indexOf(IndoorMapManager.getInstance().getFloorByLevel(IndoorMapManager.getInstance().getDefaultFloorLevel())));
		floorAdapter.setOnFloorSelectedListener(new FloorSelectAdapter.OnFloorSelectedListener() {
			@Override
			public void onFloorSelected(final Floor floor, boolean changeFloor) {
				// When changeFloor is false, the list only collapses and no FloorChangedEvent is
				// posted.
				if (changeFloor)
					EventBus.getDefault().post(new FloorChangedEvent(floor.getLevel()));
				collapseFloorList(floor);
			}
		});
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		floorRecyclerView.setLayoutManager(linearLayoutManager);
		floorRecyclerView.setAdapter(floorAdapter);
		floorRecyclerView.scrollToPosition(floors.indexOf(IndoorMapManager.getInstance().getFloorByLevel(IndoorMapManager.getInstance().getDefaultFloorLevel())));
		// Shows the collapsed button labelled with the default floor right after the building
		// loads.
		collapseFloorList(IndoorMapManager.getInstance().getFloorByLevel(IndoorMapManager.getInstance().getDefaultFloorLevel()));
		floorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				expandFloorList();
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(PoiSelectedEvent event) {
		if (event.isCleared()) {
			// The state is set before the views are reset, because resetViewsForState reads it.
			stateOrdinal.set(NavigationState.NONE.ordinal());
			clearNavListeners();
			roomView.setText(getActivity().getString(R.string.showcase_search_button_content));
		} else {
			// With no POI, the event is treated as a category selection.
			if (event.getPoi() != null) {//poi selected
				stateOrdinal.set(NavigationState.POI.ordinal());
				showPoi(event.getPoi(), event.getLanguage());
			} else {
				stateOrdinal.set(NavigationState.CATEGORY.ordinal());
				showPoiCategory(event.getCategory(), event.getLanguage());
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(RouteIndicationEvent event) {

		if (event.isCleared()) {
			stateOrdinal.set(NavigationState.NONE.ordinal());
			clearNavListeners();
			roomView.setText(getActivity().getString(R.string.showcase_search_button_content));
		} else {
			// An event arriving outside ROUTE picks the mode from whether it carries an indication
			// and rebuilds the buttons through showRoute. That includes ROUTEWITHOUTNAVIGATION,
			// where it restarts paging at 0. Once in ROUTE, later events only refresh the
			// indication text.
			if(stateOrdinal.get() != NavigationState.ROUTE.ordinal()) {
				if(event.getIndication() != null){
					stateOrdinal.set(NavigationState.ROUTE.ordinal());
				}
				else {
					stateOrdinal.set(NavigationState.ROUTEWITHOUTNAVIGATION.ordinal());
				}
				showRoute(event.getRoute(), event.getIndication(), event.getLanguage());
			}else{
				showIndication(event.getRoute(), event.getIndication(), event.getLanguage());
			}

		}
	}
}
