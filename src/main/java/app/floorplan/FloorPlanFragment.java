/*
 * Shows a floor plan image in a zoomable ImageViewTouch and keeps a PathDrawer and four overlay
 * containers aligned with the image matrix reported through onMatrixChanged. The containers hold
 * the selected marker, the group markers, the route start pin and the route end pin.
 * onActivityCreated resolves the map record, scales the marker bitmaps, starts the RouteCalculator
 * and requests the image. onBitmapLoaded then derives imageScale, loads markers on a RouteLoader
 * and draws any markers named in the arguments. Route endpoints arrive through onActivityResult as
 * nearest routing points, and startNavigation turns them into a drawn path. onPause and onResume
 * drop and reload the image, and redrawPending freezes matrix updates in between.
 */
package app.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ButtonUtils;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.LabelUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TitleHelper;
import com.melvovio.app.views.OptionPicker;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.PickerDialog;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app1105300000937.R;

import java.util.ArrayList;
import java.util.List;

import database.SpeakerDatabase;
import drawables.BitmapWrapper;
import routing.ExhibitorMarker;
import routing.FloorMarker;
import routing.GroupMarker;
import routing.GroupOverlay;
import routing.RouteCalculator;
import routing.RouteLoader;
import routing.RouteSegment;
import routing.SessionMarker;
import routing.ZoomLevel;
import theme.ActionBarBackground;
import theme.ThemeUtils;

/**
 * Fragment that displays the floorplan and its route overlay.
 */
public class FloorPlanFragment extends BaseFragment implements ImageLoader.OnBitmapLoadedListener,
        ImageViewTouchBase.OnMatrixChangedListener, View.OnClickListener, RouteCalculator.OnFragmentReadyListener,
        ImageViewTouchBase.OnZoomChangedListener {

    /** Container used to draw the selected marker */
    private ViewGroup markersContainer;

    /** Container used to draw group item markers */
    private ViewGroup groupContainer;

    /** Container used to draw pin for start. */
    private ViewGroup routeAContainer;

    /** Container used to draw pin for end. */
    private ViewGroup routeBContainer;

    /** List of markers loaded from the database */
    private ArrayList<FloorMarker> markers = new ArrayList<>();

    /** List of available zoom levels and their image */
    private ArrayList<ZoomLevel> zoomLevels = new ArrayList<>();

    /** Id of the current map */
    private String mapId;

    /** The current maps event */
    private String eventId;

    /** The current maps json data */
    private JsonRecord mapRecord;

    /** Image size used on low memory devices */
    private int maxBitmapSize = 600;

    /** The floorPlanView for the floor plan. */
    private ImageViewTouch floorPlanView;

    /** Drawer for lines and arrows */
    private PathDrawer pathDrawer;

    /** Calculator for routing points */
    private RouteCalculator routeCalculator;
    /**
     * Labels in the route picker that show the names of the chosen start and end exhibitors;
     * onClick empties them when an endpoint is cleared.
     */
    private TextView startText;
    private TextView endText;

    /** Ids of the chosen start and end exhibitors */
    private String startId;
    private String endId;

    /** Starting point for the calculation */
    private RouteCalculator.RoutePoint startLocation;

    /** Ending point for calculation */
    private RouteCalculator.RoutePoint endLocation;

    /** Marker for the route start point, when it lies on the current map */
    private FloorMarker startMarker;

    /** Marker for the route end point */
    private FloorMarker endMarker;

    /** Container to show 'from' and 'to' options */
    private View routePicker;
    /**
     * Set by onPause when the image is scheduled to be cleared. While it is true, onMatrixChanged
     * ignores updates. onResume reloads the current zoom level's image when it is set, and
     * loadMapImage clears it once that image is shown.
     */
    private boolean redrawPending;
    /** The image clear that onPause posts and onResume cancels. */
    private Runnable clearImage;
    /**
     * Exhibitor group records whose markers loadMapImage draws once its image is shown; each
     * record's "id" is used as a group id. The other code paths only reset it to null.
     */
    private List<JsonRecord> pendingExhibitors;
    /**
     * Group ids of the current selection, as stored by showSelectedGroupCounts. GroupMarker taps
     * highlight these groups, and the RouteLoader callback redraws their markers. A null value
     * tells the delayed runnables in onActivityCreated that no selection has been applied yet.
     */
    private ArrayList<String> selectedGroups;
    /**
     * Zoom level whose image is currently shown. It starts as the base level set in loadZoomLevels
     * and is replaced in onZoomChanged. onResume reloads its image.
     */
    private ZoomLevel currentZoomLevel;

    /** Whether the route was started from the fragment arguments */
    private boolean routeFromExtras;

    /**
     * Set while the exhibitor picker is open, so the map is not reloaded on resume.
     */
    private boolean launchingExhibitorPicker;
    /** ImageViewTouch matrix to keep all containers in sync. */
    private Matrix imageMatrix;
    /**
     * Cached result of isLowMemoryDevice; only a true value short-circuits later calls, so a false
     * result is computed again each time.
     */
    private boolean lowMemoryDevice;
    /** Detects taps on markers. */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // The Y position of finger when pressed
        private float downY;

        // The X position of finger when pressed
        private float downX;

        /** Number of pixels to move finger before accepting action is not press anymore */
        private int touchSlop;

        // Runs for every touch on the floor plan. A gesture whose finger moved no farther than the
        // touch slop between down and up counts as a tap. For example, down at (100,100) and up at
        // (103,104) is a distance of 5, which selects the nearest marker when the slop is 5 or
        // more.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The slop is read from ViewConfiguration on the first event rather than at
            // construction, because the field initializer runs before the fragment has a host
            // activity.
            if (touchSlop == 0) {
                ViewConfiguration cfg = ViewConfiguration.get(getHostActivity());
                touchSlop = cfg.getScaledTouchSlop();
            }

            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Reset position to detect touches
                downX = event.getX();
                downY = event.getY();
            }

            // A cancel is treated like an up, so a gesture the view cancels can still select a
            // marker if the finger barely moved.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // Fetch current position and compare with down position.
                // If position change is beneath threshold, accept as tap
                float upx = event.getX();
                float upy = event.getY();
                float dx = upx - downX;
                float dy = upy - downY;
                // The distance is truncated to an int before the comparison, so 5.9 px still
                // passes a slop of 5.
                if ((int) Math.sqrt(dx * dx + dy * dy) <= touchSlop) {
                    selectMarkerAt(upx, upy);
                }
            }
            // Returning false leaves the event unconsumed, so the ImageViewTouch still receives it
            // for panning and pinch zoom.
            return false;
        }
    };
    /**
     * Ratio of the map record's height to the loaded bitmap's height; marker and route coordinates
     * are multiplied by it. It stays -1 until onBitmapLoaded runs, and onResume and
     * onFragmentReady test for that value to know whether the image is ready.
     */
    private float imageScale = -1;

    /** Make the closest marker to the given point active */
    private void selectMarkerAt(float upx, float upy) {
        // Screen coordinates are converted into image coordinates by undoing the translation and
        // the uniform scale. With scale 2, translate X 100 and a tap at x 300, the result is (300
        // - 100) / 2 = 100.
        float mScale = currentMatrixValue(Matrix.MSCALE_X);
        float mX = currentMatrixValue(Matrix.MTRANS_X);
        float mY = currentMatrixValue(Matrix.MTRANS_Y);

        upx = (upx - mX) / mScale;
        upy = (upy - mY) / mScale;

        FloorMarker selectedMarker = null;
        float minDistance = Float.MAX_VALUE;

        // Linear search for the marker with the smallest distanceTo value; the first marker seeds
        // the minimum. With an empty marker list nothing is selected.
        for (FloorMarker marker : markers) {
            if (selectedMarker == null) {
                minDistance = marker.distanceTo(upx, upy);
                selectedMarker = marker;
            } else {
                float distance = marker.distanceTo(upx, upy);
                if (distance < minDistance) {
                    selectedMarker = marker;
                    minDistance = distance;
                }
            }
        }

        if (selectedMarker != null) {
            boolean isGroup = selectedMarker instanceof GroupMarker;

            // A tapped group marker only highlights the currently selected groups. It is not
            // placed in markersContainer and the view does not scroll to it.
            if (isGroup) {
                GroupMarker gm = (GroupMarker) selectedMarker;
                gm.highlightGroups(selectedGroups);
            } else {
                selectedMarker.onTap();
            }

            if (!isGroup) {
                addMarkerToContainer(selectedMarker);
                centerOnMarker(selectedMarker);
            }
        }
    }

    /** Try to launch a route using the start and end ids in the arguments */
    private void startRouteFromExtras() {
        // Starts a route when the arguments carry both startId and endId, as set by the cross-map
        // launch in startNavigation. routeFromExtras is set first so that startNavigation
        // calculates the route even when neither endpoint lies on this map.
        Bundle args = getArgs();
        if (args.containsKey("startId") && args.containsKey("endId")) {
            routeFromExtras = true;
            // The same Intent is reused: the second putExtra overwrites "id", and each call feeds
            // onActivityResult as if the exhibitor picker had returned with request code 101
            // (start) or 102 (end).
            Intent i = new Intent();
            i.putExtra("id", args.getString("startId"));
            onActivityResult(101, Activity.RESULT_OK, i);
            i.putExtra("id", args.getString("endId"));
            onActivityResult(102, Activity.RESULT_OK, i);

            showRoutePicker();

            this.startNavigation();
        }

    }

    /** Remove markers from the given viewContainer and release them */
    private void clearContainer(ViewGroup viewContainer) {
        // Each child whose tag is a FloorMarker is released before all views are removed, so
        // marker resources are freed together with their views.
        int childCount = viewContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewContainer.getChildAt(i);
            if (child != null && child.getTag() != null && child.getTag() instanceof FloorMarker) {
                FloorMarker fm = (FloorMarker) child.getTag();
                fm.release();
            }
        }
        viewContainer.removeAllViews();
    }

    /** Quote a value as an SQL string literal */
    private static String sqlLiteral(String value) {
        // String.valueOf turns a null value into the text "null" before escaping, so the query
        // still gets a quoted literal instead of failing.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /** Fetch the current transformation from the inner ImageView */
    private float currentMatrixValue(int valueIndex) {
        // Reads one of the nine values of the current image matrix. The matrix is fetched lazily
        // from the view when onMatrixChanged or onBitmapLoaded have not stored one yet.
        final float[] values = new float[9];

        if (imageMatrix == null) {
            imageMatrix = floorPlanView.getImageMatrix();
        }

        imageMatrix.getValues(values);
        return values[valueIndex];
    }

    /**
     * Decides whether to fall back to the fixed 600 px image size. A memory class below 129 MB
     * counts as low memory, except on Samsung devices, where only a class below 33 does. For
     * example, 64 counts as low memory on other devices and as normal on Samsung.
     */
    private boolean isLowMemoryDevice() {
        if (lowMemoryDevice) {
            return true;
        }
        ActivityManager manager = (ActivityManager) getHostActivity().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = manager.getMemoryClass();

        if (memoryClass < 129) {
            // Below 129 the device is treated as low memory,
            // Samsung devices only below 33
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                lowMemoryDevice = memoryClass < 33;
            } else {
                lowMemoryDevice = true;
            }
        } else {
            lowMemoryDevice = false;
        }

        return lowMemoryDevice;
    }

    /**
     * Picks the requested bitmap size and starts the asynchronous image load; the result reaches
     * onBitmapLoaded on this fragment. The request is half the GL maximum texture size times 1.5.
     * For example, a limit of 4096 gives 2048, so the request is 3072 x 3072.
     */
    private void loadFloorPlanImage() {
        // Fetch size of maximum bitmap texture size
        int[] value = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, value, 0);
        int maximumBitmapsize = value[0] / 2;
        // A zero texture-size query result falls back to the screen. The usable height removes 45
        // dp, and 100 px more when the event has ads. The usable width removes 300 px in landscape
        // or 120 px in portrait. The larger of the two becomes the size.
        if (maximumBitmapsize == 0) {
            // For older devices determine the largest side possible for a scaled bitmap
            int width;
            int height;
            height = getHostActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(45, getHostActivity());

            if (SpeakerDatabase.countWhere("ad", "eventid", EventManager.getInstance().getEventId()) > 0) {
                height -= 100;
            }

            width = getHostActivity().getWindowManager().getDefaultDisplay().getWidth();

            if (getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width -= 300;
            } else {
                width -= 120;
            }

            if (height > width) {
                maximumBitmapsize = height;
            } else {
                maximumBitmapsize = width;
            }
        }

        int imageSize;
        // On low memory devices the 600 px size is used instead, so the request becomes 900 x 900.
        if (isLowMemoryDevice()) {
            imageSize = maxBitmapSize;
        } else {
            imageSize = maximumBitmapsize;
        }
        String url = mapRecord.getString("imageurl");

        // Load the floorplan image. As a result, display the image in onBitmapLoaded
        ImageLoader.load(url, (int) (imageSize * 1.5), (int) (imageSize * 1.5), this);
    }

    /**
     * Binds the views and loads data only the first time; when onCreateView reused an existing
     * root view, everything below the screen tracking is skipped. The title from TitleHelper is
     * stored in the arguments before the super call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        String title = TitleHelper.getTitle(getHostActivity());
        if (!title.isEmpty()) {
            getArgs().putString("title", title);
        }

        super.onActivityCreated(savedInstanceState);
        ScreenTracker.track(this, ScreenTracker.create("72", "detail", null));

        if (viewReused) {
            return;
        }

        LabelUtils.setLabel((TextView) getRootView().findViewById(R.id.fromTxt), "floorplan_label_from");
        LabelUtils.setLabel((TextView) getRootView().findViewById(R.id.toTxt), "floorplan_label_to");
        LabelUtils.setLabel((TextView) getRootView().findViewById(R.id.openSearch), "floorplan_action_categories");

        eventId = getArgs().getString("eventid");
        mapId = getArgs().getString("mapid");

        // The stored multiple-choice group selection is wiped unless the launching intent asks to
        // keep it. The cross-map route launch in startNavigation sets that flag.
        if (!getHostActivity().getIntent().hasExtra("doNotRemoveSelection")) {
            getHostActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
        }

        // Without a map id the first top-level map (parentId '0') of the event is shown, and its
        // id is kept for the rest of the fragment.
        if (mapId == null) {
            mapRecord = SpeakerDatabase.findFirst("map", "parentId == '0' AND eventid", eventId);
            mapId = mapRecord.getString("id");
        } else {
            mapRecord = SpeakerDatabase.findFirst("map", "id", mapId);
        }

        floorPlanView = (ImageViewTouch) getRootView().findViewById(R.id.floorplan);
        floorPlanView.setOnTouchListener(touchListener);
        floorPlanView.setOnMatrixChangedListener(this);
        floorPlanView.setOnZoomChangedListener(this);
        floorPlanView.setFitToScreen(true);
        floorPlanView.setContentDescription(getScreenName() + " " + ThemeUtils.getText("general_label_image"));

        pathDrawer = (PathDrawer) getRootView().findViewById(R.id.pathdrawer);

        markersContainer = (ViewGroup) getRootView().findViewById(R.id.markerscontainer);
        groupContainer = (ViewGroup) getRootView().findViewById(R.id.groupcontainer);
        routeAContainer = (ViewGroup) getRootView().findViewById(R.id.routeacontainer);
        routeBContainer = (ViewGroup) getRootView().findViewById(R.id.routebcontainer);
        routePicker = getRootView().findViewById(R.id.routepicker);

        startText = (TextView) getRootView().findViewById(R.id.start);
        endText = (TextView) getRootView().findViewById(R.id.end);

        getRootView().findViewById(R.id.from).setOnClickListener(this);
        getRootView().findViewById(R.id.to).setOnClickListener(this);
        getRootView().findViewById(R.id.clearStart).setOnClickListener(this);
        getRootView().findViewById(R.id.clearEnd).setOnClickListener(this);
        getRootView().findViewById(R.id.navigate).setOnClickListener(this);
        getRootView().findViewById(R.id.bottombar).setBackgroundColor(ThemeUtils.getColor("actionbarBackgroundColor"));

        TextView openSearch = (TextView) getRootView().findViewById(R.id.openSearch);
        openSearch.setTextColor(ThemeUtils.getColor("actionbarContentColor"));
        openSearch.setOnClickListener(this);
        TextView clearFilterButton = (TextView) getRootView().findViewById(R.id.clearFilter);
        clearFilterButton.setTextColor(ThemeUtils.getColor("actionbarContentColor"));
        clearFilterButton.setOnClickListener(this);
        LabelUtils.setLabel(clearFilterButton, "general_alert_button_cancel");

        // A theme marker image is loaded asynchronously, so markerBitmap stays null until
        // setMarkerFromBitmap runs. Otherwise the bundled marker is scaled right away.
        String markerImage = ThemeUtils.getText("navigationMarker");
        if (StringUtils.isEmpty(markerImage)) {
            Bitmap markerBitmap = ((BitmapDrawable) getAppResources().getDrawable(R.drawable.floorplanmarker)).getBitmap();
            this.markerBitmap = scaleMarkerBitmap(markerBitmap);
        } else {
            ImageLoader.load(markerImage, bitmap -> FloorPlanFragment.this.setMarkerFromBitmap(bitmap));
        }

        // The A and B pins are scaled into the 30 x 20 dp marker box. The arrow used for route
        // segments that continue on another map gets a 40 x 40 dp box.
        pinABitmap = ((BitmapDrawable) getAppResources().getDrawable(R.drawable.pin_a)).getBitmap();
        pinABitmap = scaleMarkerBitmap(pinABitmap);
        pinBBitmap = ((BitmapDrawable) getAppResources().getDrawable(R.drawable.pin_b)).getBitmap();
        pinBBitmap = scaleMarkerBitmap(pinBBitmap);
        arrowBitmap = ((BitmapDrawable) getAppResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
        arrowBitmap = scaleBitmap(arrowBitmap, 40, 40);

        // Instantiate a new instance of the route calculator.
        routeCalculator = new RouteCalculator(mapId, eventId);
        // The calculator reports back through onFragmentReady. A route from the arguments starts
        // there or in onBitmapLoaded, depending on which of the two finishes last.
        routeCalculator.init(getHostActivity(), this);

        // Check if there are groups on maps. If not, hide the openSearch
        String query = "SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid"
                + " == exhibitors.id WHERE itemtable == 'exhibitor'"
                + " AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == " + sqlLiteral(eventId)
                + " AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE";
        // Only groups with at least one exhibitor of this event that has a non-zero position and a
        // map assignment count. If there are none, the category search button is hidden.
        List<JsonRecord> linkedGroups = SpeakerDatabase.rawQuery(query);
        if (linkedGroups.size() == 0) {
            getRootView().findViewById(R.id.openSearch).setVisibility(View.GONE);
        }

        // Check if indoor navigation is defined. If not, hide everything related to navigation
        long navigationPoints = SpeakerDatabase.countAll("indoor_routing_paths");
        // The navigate button is shown only when the indoor_routing_paths table has at least one
        // row.
        if (navigationPoints == 0) {
            getRootView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
        } else {
            // Setup the navigation button
            ButtonUtils.setupButton(this, R.id.openNavigate, R.drawable.navigate,
                    ThemeUtils.getText("floorplan_action_navigate"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleRoutePicker();
                        }
                    });
        }

        // Give the list of zoom levels the current image as first option and fetch the optional other zoom levels
        loadZoomLevels();

        // Retrieve the image.
        // loadFloorPlanImage will grab the image and display the image
        loadFloorPlanImage();

        // With a title present, the stored selection is parsed into group ids. For example,
        // ",group:5,group:7" becomes "'5','7'", and splitting and stripping the quotes gives 5 and
        // 7. An empty selection yields one empty id.
        if (!title.isEmpty()) {
            // Group selection. Check preferences:
            String selection = getHostActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
            if (selection.startsWith(",")) {
                selection = selection.replaceFirst(",", "");
            }
            if (!selection.equals("")) {
                selection = "'" + selection.replaceAll("group:", "").replaceAll(",", "','") + "'";
            }

            ArrayList<String> groups = new ArrayList<>();
            for (final String id : selection.split(",")) {
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        // The runnable draws the group only while selectedGroups is still null.
                        // Once onResume or showSelectedGroupCounts has stored a selection, the
                        // delayed draw does nothing.
                        if (selectedGroups == null)
                            showGroupMarkers(id.replaceAll("'", ""));
                    }
                };
                // Each group's markers are drawn 300 ms later on this thread's looper, unless
                // onResume has applied the selection by then (it and the image load draw them).
                new Handler().postDelayed(r, 300);
                groups.add(id.replaceAll("'", ""));
            }
            pendingExhibitors = null;
        }
    }

    /**
     * Receives exhibitor picks: code 101 sets the route start and 102 the route end. Any earlier
     * selected marker, drawn route and pins are removed first, so a new pick never leaves a stale
     * path. Results that are not OK are ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (reqCode) {
            case 101:
            case 102:
                clearContainer(markersContainer);
                pathDrawer.setRoute(null, null);
                clearContainer(routeAContainer);
                clearContainer(routeBContainer);

                // Exhibitor record
                JsonRecord record = SpeakerDatabase.findFirst("exhibitors", "id", data.getExtras().getString("id"));
                // Retrieve the entry that is closest to the exhibitor location
                List<JsonRecord> recordList = SpeakerDatabase.rawQuery(String.format(
                        "SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points"
                                + " WHERE mapid == %3$s"
                                + " ORDER BY distance ASC LIMIT 1",
                        record.getString("x1"), record.getString("y1"), sqlLiteral(record.getString("mapid"))));

                RouteCalculator.RoutePoint closestPoint = null;
                if (recordList.size() > 0) {
                    JsonRecord closestRecord = recordList.get(0);
                    closestPoint = new RouteCalculator.RoutePoint(closestRecord.getString("id"), closestRecord.getString("mapid"),
                            closestRecord.getString("x"),
                            closestRecord.getString("y"));
                }

                // A pin marker is created only when the exhibitor lies on the map currently shown.
                // When it is on another map the marker stays null, and startNavigation uses a
                // route segment arrow instead or offers to switch maps.
                if (reqCode == 101) {
                    startText.setText(record.getString("name"));
                    startLocation = closestPoint;
                    // Determine whether there should be an A marker in the floorplan
                    startMarker = null;

                    startId = record.getString("id");

                    // Create the default route marker
                    if (record.getString("mapid").equals(mapId)) {
                        startMarker = new FloorMarker(this, record,
                                "x1", "y1", "name", imageScale);
                    }

                } else {
                    endText.setText(record.getString("name"));
                    endLocation = closestPoint;
                    // Determine whether there should be a B marker in the floorplan
                    endMarker = null;

                    endId = record.getString("id");
                    // Create the default route marker
                    if (record.getString("mapid").equals(mapId)) {
                        endMarker = new FloorMarker(this, record,
                                "x1", "y1", "name", imageScale);
                    }
                }
                break;

            // Request code 103 returns without touching the route state.
            case 103:
                return;
        }
    }

    /** Center the current view around the given marker */
    public void centerOnMarker(FloorMarker fm) {
        // Scrolls over 1000 ms so the marker ends up in the middle of the view. The delta is the
        // view centre minus the marker's screen position (x * scale + translate). For example,
        // with x 500, scale 0.5, translate -50 and width 400, the marker is already at 200, so the
        // delta is 0.
        float mScale = currentMatrixValue(Matrix.MSCALE_X);
        float mX = currentMatrixValue(Matrix.MTRANS_X);
        float mY = currentMatrixValue(Matrix.MTRANS_Y);
        int maph = floorPlanView.getMeasuredHeight();
        int mapw = floorPlanView.getMeasuredWidth();

        floorPlanView.scrollByAnimated(-(fm.x * mScale) + mapw / 2 - mX,
                -(fm.y * mScale) + maph / 2 - mY, 1000);

        floorPlanView.invalidate();
    }

    /**
     * Draw the selected marker.
     */
    public void addMarkerToContainer(FloorMarker marker) {
        // Only one selected marker is shown at a time: the container is emptied and its markers
        // released before the new one is drawn with the current matrix.
        clearContainer(markersContainer);
        marker.draw(markersContainer, markerBitmap, imageMatrix);
    }

    /* Inflate the layout for this fragment */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root view is kept across view recreation. When it is still attached to an
        // old parent, it is detached and viewReused tells onActivityCreated to skip rebinding.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
        } else {
            // If the rootView is already set, remove the child so we can reuse it
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
                viewReused = true;
            }
        }

        return rootView;
    }

    /**
     * Overlay bitmaps prepared in onActivityCreated: pins A and B mark the route ends on this map,
     * the arrow marks where a route leaves for another map, and markerBitmap draws the selected
     * and group markers.
     */
    private Bitmap pinABitmap;
    private Bitmap pinBBitmap;
    private Bitmap arrowBitmap;
    private Bitmap markerBitmap;

    /** Create the actual route. */
    public void startNavigation() {
        // Both endpoints must have resolved to routing points. A missing pick or a map without
        // routing points ends here with an alert.
        if (startLocation == null || endLocation == null) {
            OptionPicker.showAlert(
                    getHostActivity(),
                    false,
                    ThemeUtils.getText("floorplan_alert_title_route_calculation"),
                    ThemeUtils.getText("floorplan_alert_message_route_could_not_be_calculated")
            );
            return;
        }

        // The route is calculated and drawn here when at least one endpoint is on this map or the
        // route came from the arguments. Otherwise the user is offered to open the start point's
        // map.
        if (startMarker != null || endMarker != null || routeFromExtras) {

            Analytics.instance.trackEvent("navigateonfloorplan", "launcher", getArgs().getString("launcherid", ""), startId + ";" + endId);

            clearContainer(routeAContainer);
            clearContainer(routeBContainer);
            routeCalculator.setStart(startLocation);
            // The calculator is given the start first and then asked for the path to the end; a
            // null result means no path was found and raises the same alert.
            List<RouteCalculator.RoutePoint> points = routeCalculator.calculate(endLocation);
            if (points == null) {
                OptionPicker.showAlert(getHostActivity(), false, ThemeUtils.getText("floorplan_alert_title_route_calculation"), ThemeUtils.getText("floorplan_alert_message_route_could_not_be_calculated"));
                return;
            } else {
                // Rewire start position to marker
                if (startMarker != null) {
                    // Pins on this map become explicit first and last route points, so the drawn
                    // path reaches the exhibitor's exact position and not only the nearest routing
                    // point. Marker coordinates are multiplied by imageScale to get map units,
                    // truncated to int and passed as strings.
                    points.add(0, new RouteCalculator.RoutePoint(startId, mapId, (int) (startMarker.x * imageScale) + "", (int) (startMarker.y * imageScale) + ""));
                }
                if (endMarker != null) {
                    points.add(new RouteCalculator.RoutePoint(endId, mapId, (int) (endMarker.x * imageScale) + "", (int) (endMarker.y * imageScale) + ""));
                }
            }

            pathDrawer.setRoute(points, mapId);

            // Place the start and end markers
            if (startMarker == null) {
                // Without an A pin on this map, a segment marker is drawn at the first route point
                // on this map and gets the map id of the point before it.
                for (int i = 0, size = points.size(); i < size; i++) {
                    RouteCalculator.RoutePoint point = points.get(i);
                    if (point.mapId.equals(mapId)) {
                        RouteSegment rs = new RouteSegment(this, point.x, point.y, imageScale, points.get(i - 1).mapId, eventId, startId, endId);
                        rs.draw(routeAContainer, arrowBitmap, imageMatrix);

                        break;
                    }
                }
            } else {
                startMarker.draw(routeAContainer, pinABitmap, imageMatrix);
            }


            // Without a B pin, the last route point on this map gets an exit arrow carrying the
            // map id of the next point, which is the map the route continues to.
            if (endMarker == null) {
                for (int j = points.size() - 1; j >= 0; j--) {
                    RouteCalculator.RoutePoint point = points.get(j);
                    if (point.mapId.equals(mapId)) {
                        RouteSegment rs = new RouteSegment(this, point.x, point.y, imageScale, points.get(j + 1).mapId, eventId, startId, endId);
                        rs.draw(routeBContainer, arrowBitmap, imageMatrix);

                        break;
                    }
                }
            } else {
                endMarker.draw(routeBContainer, pinBBitmap, imageMatrix);
            }

        } else {
            // Confirming the dialog drops the current image and opens a new map screen on the
            // start point's map. It passes startId and endId so that screen's startRouteFromExtras
            // draws the route, and doNotRemoveSelection so the group selection survives.
            PickerDialog.OnOptionSelectedListener listener = new PickerDialog.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(View view, PickerDialog picker) {
                    picker.dismiss();
                    launchingExhibitorPicker = false;
                    floorPlanView.setImageDrawable(null);

                    Intent i = new Intent();
                    i.putExtra("eventid", eventId);
                    i.putExtra("mapid", startLocation.mapId);
                    i.putExtra("startId", startId);
                    i.putExtra("endId", endId);
                    i.putExtra("doNotRemoveSelection", true);
                    ActivityLauncher.launchDetail(getHostActivity(), i,
                            ActivityLauncher.MAP_ACTIVITY, SpeakerDatabase.findFirst("map", "id", startLocation.mapId).getString("title"));

                }
            };
            OptionPicker.show(getHostActivity(), false, "", String.format(
                    ThemeUtils.getText("floorplan_alert_message_go_to_android"),
                    SpeakerDatabase.findFirst("map", "id", startLocation.mapId).getString("title")
            ), ThemeUtils.getText("general_alert_button_ok"), ThemeUtils.getText("general_alert_button_cancel"), listener, null);
        }
    }

    /**
     * Fits a marker bitmap into a 30 x 20 dp box through scaleBitmap.
     */
    private Bitmap scaleMarkerBitmap(Bitmap markerBitmap) {
        int maxWidth = 30;
        int maxHeight = 20;
        return scaleBitmap(markerBitmap, maxWidth, maxHeight);
    }

    /**
     * Both box sides are converted from dp to px before the aspect comparison. For example, a 60 x
     * 40 bitmap at density 1 with a 30 x 20 box has a ratio 1.5, which is not below 20/30, so
     * scale = 20/60 and the result is 20 x 13.
     */
    private Bitmap scaleBitmap(Bitmap markerBitmap, int maxWidth, int maxHeight) {
        int width = markerBitmap.getWidth();
        int height = markerBitmap.getHeight();

        maxHeight = DisplayUtils.dpToPx(maxHeight);
        maxWidth = DisplayUtils.dpToPx(maxWidth);

        float scale;
        if (width / (double) height < maxHeight / (double) maxWidth) {
            scale = (float) (maxWidth / (double) height);
        } else {
            scale = (float) (maxHeight / (double) width);
        }

        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, (int) (width * scale), (int) (height * scale), true);
        return markerBitmap;
    }

    /** Fill the current zoomlevels array with the available images */
    private void loadZoomLevels() {
        // Load the current map image as first zoom level
        zoomLevels.add(new ZoomLevel(1, mapRecord.getString("imageurl")));
        currentZoomLevel = zoomLevels.get(0);
        for (JsonRecord record : SpeakerDatabase.query("mapv2", "mapid", mapRecord.getString("id"), "zoomlevel +0 ASC")) {
            zoomLevels.add(new ZoomLevel(Float.valueOf(record.getString("zoomlevel")) / 100, record.getString("imageurl")));
        }
    }

    /** Open the category search */
    private void openCategorySearch() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("callerClazz", ActivityLauncher.MAP_ACTIVITY);
        intent.putExtra("type", "parentid");
        // The category search is rooted at the event's group named "exhibitorcategories", and the
        // map id is passed along with the event id.
        intent.putExtra("typeid", SpeakerDatabase.findFirst("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "exhibitorcategories").getString("id"));
        intent.putExtra("mapid", mapId);

        ActivityLauncher.launch(getHostActivity(), intent, ActivityLauncher.CATEGORY_SEARCH, ThemeUtils.getText("floorplan_action_categories"), ActivityLauncher.LaunchMode.Activity, false);
    }

    /** Display group item markers. */
    private void showGroupMarkers(String groupId) {

        // Draws a marker for every exhibitor of the group on this map and event. Records at
        // position (0,0) are skipped. The container is not cleared here, so callers that redraw
        // clear it first.
        String query = "SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE exhibitors.mapid == " + sqlLiteral(mapId) + " AND groupid == " + sqlLiteral(groupId) + " AND exhibitors.eventid ==" + sqlLiteral(eventId);
        List<JsonRecord> records = SpeakerDatabase.rawQuery(query);

        for (JsonRecord record : records) {
            if (record.getString("x1", "").equals("0") && record.getString("y1", "").equals("0")) {
                /* Skip records without a position */
            } else {
                FloorMarker floorMarker = new FloorMarker(this, record,
                        "x1", "y1", "name", imageScale);
                floorMarker.draw(groupContainer, markerBitmap, imageMatrix);
            }
        }
    }

    /** Open an exhibitor picker with the given requestcode */
    private void openExhibitorPicker(int requestCode) {
        // Setting the flag before launching keeps onPause from clearing the image and onResume
        // from reloading it while the picker is open; onResume resets it.
        launchingExhibitorPicker = true;
        Intent i = new Intent();
        // The map's width and height are passed as ints, defaulting to 0 when missing; the
        // picker's result arrives in onActivityResult with the same request code.
        i.putExtra("mapwidth", Integer.valueOf(mapRecord.getString("width", "0")));
        i.putExtra("mapheight", Integer.valueOf(mapRecord.getString("height", "0")));

        i.putExtra("eventid", eventId);
        ActivityLauncher.launchForResult(getHostActivity(), i, ActivityLauncher.EXHIBITOR_PICKER, "", requestCode);

    }

    /** Load the given map image and redraw pending group markers */
    private void loadMapImage(String url) {
        // Fetch size of maximum bitmap texture size
        int[] value = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, value, 0);
        int maximumBitmapsize = value[0] / 2;
        if (maximumBitmapsize == 0) {
            // For older devices determine the largest side possible for a scaled bitmap
            int width;
            int height;
            height = getHostActivity().getWindowManager().getDefaultDisplay().getHeight() - DisplayUtils.dpToPx(45, getHostActivity());

            if (SpeakerDatabase.countWhere("ad", "eventid", EventManager.getInstance().getEventId()) > 0) {
                height -= 100;
            }

            width = getHostActivity().getWindowManager().getDefaultDisplay().getWidth();

            if (getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width -= 300;
            } else {
                width -= 120;
            }

            if (height > width) {
                maximumBitmapsize = height;
            } else {
                maximumBitmapsize = width;
            }
        }

        int imageSize;
        if (isLowMemoryDevice()) {
            imageSize = maxBitmapSize;
        } else {
            imageSize = maximumBitmapsize;
        }

        // Load the floorplan image. As a result, display the image in onBitmapLoaded
        ImageLoader.load(url, (int) (imageSize * 1.5), (int) (imageSize * 1.5), new ImageLoader.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }

                // Keep the current view matrix (zoom and pan)
                Matrix mtx = new Matrix(imageMatrix);
                floorPlanView.setImageDrawable(new BitmapWrapper(bitmap), false, mtx, -1);

                pathDrawer.updateMatrix(imageMatrix);
                // Clearing the flag lets onMatrixChanged update the overlays again now that an
                // image is shown.
                redrawPending = false;

                // Draw pending group markers
                if (pendingExhibitors != null) {
                    ArrayList<String> groups = new ArrayList<>();
                    for (JsonRecord record : pendingExhibitors) {
                        showGroupMarkers(record.getString("id"));
                        groups.add(record.getString("id"));
                    }
                    showSelectedGroupCounts(groups);
                    pendingExhibitors = null;
                }
            }
        });
    }

    /** Open the route picker navigation panel */
    private void showRoutePicker() {
        if (routePicker.getVisibility() == View.GONE) {
            // The panel is measured at the marker container's width with an unbounded height, so
            // its full height is known before it is first shown. It slides up by that height over
            // 200 ms, and the navigate button moves up by the same amount.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            routePicker.measure(widthSpec, heightSpec);

            int measure = routePicker.getMeasuredHeight();
            Animation a = new TranslateAnimation(0, 0, measure, 0);
            a.setDuration(200);
            routePicker.setVisibility(View.VISIBLE);
            routePicker.startAnimation(a);
            rootView.findViewById(R.id.openNavigate).animate().translationY(-measure).setDuration(200);
        }
    }

    /** Draw the number of exhibitors of the selected groups on each group marker */
    private void showSelectedGroupCounts(ArrayList<String> groups) {
        // The list is stored even when it is null or empty, which clears the highlight set used by
        // group marker taps.
        selectedGroups = groups;
        // Skip when no groups are selected
        if (groups == null || groups.size() == 0) {
            return;
        }

        String query;
        String countQuery =
                "SELECT COUNT(exhibitors.id) AS count FROM exhibitors INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor'" +
                        " AND groupitems.itemid == exhibitors.id WHERE exhibitors.mapid = %1$s AND groupitems.groupid IN (%2$s)";
        // Builds a comma-separated list of escaped ids. For example, ids 5 and 7 give "'5','7'"
        // inside the IN clause.
        String queryGroups = "";
        for (String groupId : groups) {
            if (queryGroups.length() > 0) {
                queryGroups += ",";
            }
            queryGroups += sqlLiteral(groupId);
        }

        // One count query runs per group marker, on that marker's own map id. An overlay with the
        // count is drawn in groupContainer only when the count is not zero.
        for (FloorMarker marker : markers) {
            if (marker instanceof GroupMarker) {
                GroupMarker gm = (GroupMarker) marker;

                query = String.format(countQuery, sqlLiteral(gm.mapId), queryGroups);
                List<JsonRecord> records = SpeakerDatabase.rawQuery(query);
                int count = Integer.parseInt(records.get(0).getString("count"));
                if (count != 0) {
                    new GroupOverlay(this, gm.x * imageScale, gm.y * imageScale, imageScale, count).draw(groupContainer, null, imageMatrix);
                }
            }
        }

    }

    /** Show or hide the routepicker */
    private void toggleRoutePicker() {
        // Used by the navigate button; the panel's visibility alone decides the direction.
        if (routePicker.getVisibility() == View.VISIBLE) {
            hideRoutePicker();
        } else {
            showRoutePicker();
        }

    }

    /** Move and scale all markers inside this container */
    private void refreshContainerMatrix(ViewGroup container) {
        // Each FloorMarker tagged child gets the shared imageMatrix so it moves and scales with
        // the image; children without a FloorMarker tag are left alone.
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            if (child == null || child.getTag() == null) {
                continue;
            }

            if (child.getTag() instanceof FloorMarker) {
                FloorMarker fm = (FloorMarker) child.getTag();
                fm.updateMatrix(imageMatrix);
            }
        }
    }

    /** Close the route picker navigation panel */
    private void hideRoutePicker() {
        if (routePicker.getVisibility() == View.VISIBLE) {
            // Reuses the height measured when the panel was shown, so the slide-out distance
            // matches the slide-in. The navigate button returns to its resting position.
            int measure = routePicker.getMeasuredHeight();
            Animation a = new TranslateAnimation(0, 0, 0, measure);
            a.setDuration(200);
            routePicker.startAnimation(a);
            routePicker.setVisibility(View.GONE);
            rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);

        }
    }

    /** Set the marker bitmap, falling back to the default marker */
    private void setMarkerFromBitmap(Bitmap markerBitmap) {
        // A null result from the theme image load falls back to the bundled marker; both paths
        // pass through the same 30 x 20 dp scaling.
        if (markerBitmap == null) {
            Bitmap defaultMarker = ((BitmapDrawable) getAppResources().getDrawable(R.drawable.floorplanmarker)).getBitmap();
            this.markerBitmap = scaleMarkerBitmap(defaultMarker);
        } else {
            this.markerBitmap = scaleMarkerBitmap(markerBitmap);
        }
    }

    ////////////////////
    // Event handlers //
    ////////////////////

    @Override
    public void onPause() {
        // Unless the exhibitor picker is being opened, the image is cleared 1000 ms later and
        // matrix updates are frozen. A quick return through onResume cancels the clear before it
        // runs.
        super.onPause();
        if (!launchingExhibitorPicker) {
            redrawPending = true;

            // Clear the image after a delay of 1000 ms, unless onResume comes first
            clearImage = new Runnable() {
                @Override
                public void run() {
                    floorPlanView.setImageDrawable(null, false, imageMatrix, -1);
                }
            };
            floorPlanView.postDelayed(clearImage, 1000);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.instance.setParameter("launcher", getArgs().getString("launcherid", null));

        // Cancels a pending image clear, then reloads the current zoom level's image only if
        // onPause scheduled a redraw.
        floorPlanView.removeCallbacks(clearImage);
        if (redrawPending && !launchingExhibitorPicker) {
            loadMapImage(currentZoomLevel.imageUrl);
        }

        launchingExhibitorPicker = false;


        // With a title, the stored selection replaces the previous one. The group markers and
        // counts drawn by an earlier resume are removed and rebuilt, and the clear-filter button
        // is shown.
        String title = TitleHelper.getTitle(getHostActivity());
        if (!title.isEmpty()) {
            ActionBar ab = ((TCActivity) getHostActivity()).getSupportActionBar();
            ab.setTitle(title);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new BitmapDrawable(getAppResources(), new ActionBarBackground().createBackground(getHostActivity())));

            selectedGroups = null;
            // Group selection. Check preferences:
            String selection = getHostActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
            if (selection.startsWith(",")) {
                selection = selection.replaceFirst(",", "");
            }

            if (!selection.equals("")) {
                selection = "'" + selection.replaceAll("group:", "").replaceAll(",", "','") + "'";
            }

            // The markers and counts of an earlier resume go. Before the first image has loaded
            // the scale is unknown (-1): onBitmapLoaded draws the selection's markers then.
            clearContainer(groupContainer);
            ArrayList<String> groups = new ArrayList<>();
            for (final String id : selection.split(",")) {
                if (imageScale != -1)
                    showGroupMarkers(id.replaceAll("'", ""));
                groups.add(id.replaceAll("'", ""));
            }
            rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
            showSelectedGroupCounts(groups);
            pendingExhibitors = null;
        } else {
            rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);


            // Set the title for this fragment so the actionbar will display the title.
            String navigationTitle = "";
            // Without a title, the action bar shows the map's own title, or the title of the
            // launcher for module 72 when no map id is set. Any selected and group markers are
            // removed.
            if (mapId == null) {
                navigationTitle = SpeakerDatabase.findFirst("launchers", "moduletypeid", "72").getString("title", "");
            } else {
                mapRecord = SpeakerDatabase.findFirst("map", "id", mapId);
                navigationTitle = mapRecord.getString("title", "");
            }

            // Remove any selected markers
            clearContainer(markersContainer);
            clearContainer(groupContainer);

            ActionBar ab = ((TCActivity) getHostActivity()).getSupportActionBar();
            ab.setTitle(navigationTitle);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new BitmapDrawable(getAppResources(), new ActionBarBackground().createBackground(getHostActivity())));


        }

    }

    /** Start a route from the arguments once the image scale is known */
    @Override
    public void onFragmentReady() {
        // Called by the RouteCalculator when it is ready. The route from the arguments starts here
        // only if the image has already set imageScale; otherwise onBitmapLoaded starts it.
        if (imageScale != -1) {
            startRouteFromExtras();
        }
    }

    /**
     * Keep the path and all marker containers in sync with the image matrix.
     */
    @Override
    public void onMatrixChanged(Matrix imageViewMatrix) {
        // While the image is being cleared or reloaded after a pause, matrix changes are ignored
        // so the overlays keep their last placement.
        if (redrawPending) {
            return;
        }

        // The view's matrix is stored and handed to the path drawer and every overlay container,
        // so lines, pins and markers follow each pan and zoom.
        imageMatrix = imageViewMatrix;
        pathDrawer.updateMatrix(imageMatrix);

        refreshContainerMatrix(markersContainer);
        refreshContainerMatrix(groupContainer);
        refreshContainerMatrix(routeAContainer);
        refreshContainerMatrix(routeBContainer);
    }

    @Override
    public void onClick(View clickSource) {
        // Request code 101 opens the picker for the start and 102 for the end, matching the cases
        // in onActivityResult.
        switch (clickSource.getId()) {
            case R.id.openSearch:
                openCategorySearch();
                break;

            case R.id.to:
                openExhibitorPicker(102);
                break;

            case R.id.from:
                openExhibitorPicker(101);
                break;

            case R.id.navigate:
                startNavigation();
                break;

            // Clearing one endpoint removes the drawn route and both pins but keeps the other
            // endpoint, so a new pick can rebuild the route.
            case R.id.clearStart:
                pathDrawer.setRoute(null, null);
                clearContainer(routeAContainer);
                clearContainer(routeBContainer);
                startText.setText("");
                startLocation = null;
                startMarker = null;
                break;

            case R.id.clearEnd:
                pathDrawer.setRoute(null, null);
                clearContainer(routeAContainer);
                clearContainer(routeBContainer);
                endText.setText("");
                endLocation = null;
                endMarker = null;
                break;

            case R.id.clearFilter: {
                // Clearing the filter empties the stored selection and removes "groupid" from both
                // the arguments and the activity intent, so onBitmapLoaded does not draw those
                // groups again.
                getHostActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", "").commit();
                getArgs().remove("groupid");
                getHostActivity().getIntent().removeExtra("groupid");
                selectedGroups = null;
                ActivityLauncher.openSelection(getHostActivity(), this);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onZoomChanged(float scaleFactor) {
        // Nothing to switch to with a single zoom level
        if (zoomLevels.size() < 2) {
            return;
        }

        // Pick the last zoom level below the scale factor
        ZoomLevel selectedLevel = null;
        // Picks the last level whose zoom is below the scale factor; with the ascending list that
        // is the largest such level. With levels 1, 2 and 4, a factor of 2.5 picks 2, and a factor
        // of 0.8 picks none.
        for (ZoomLevel level : zoomLevels) {
            if (level.zoom < scaleFactor) {
                selectedLevel = level;
            }
        }

        // No change of zoom level
        if (selectedLevel == null || selectedLevel.zoom == currentZoomLevel.zoom) {
            // Nothing is loaded when no level is below the factor or the chosen level is already
            // shown.
            return;
        }


        // Load the image of the new zoom level
        currentZoomLevel = selectedLevel;
        loadMapImage(selectedLevel.imageUrl);
    }

    @Override
    public void onBitmapLoaded(Bitmap fullsizeMap) {
        // Handles the first image load. A null bitmap leaves imageScale at -1, so route starts and
        // group drawing in onResume stay deferred.
        if (fullsizeMap == null) {
            // Unable to load the bitmap
            return;
        }

        // As the width and height of the map can be smaller than
        // the max possible size, determine the scale of this image
        int mapHeight = Math.round(Float.parseFloat(mapRecord.getString("height")));
        // The scale maps bitmap pixels to map units. With a map height of 3000 and a bitmap height
        // of 1500, imageScale is 2. A height that rounds to 0 gives 0, which is replaced by 1.
        imageScale = (float) mapHeight / fullsizeMap.getHeight();
        if (imageScale == 0) {
            imageScale = 1;
        }
        pathDrawer.setInitScale(imageScale);
        // The RouteLoader delivers its marker list in a callback that switches to the UI thread
        // before the counts and group markers of the current selection are drawn. When the host
        // activity is gone by then, only the list is stored.
        new RouteLoader(this, new RouteLoader.OnMarkersLoadedListener() {
            @Override
            public void onMarkersLoaded(ArrayList<FloorMarker> markers) {
                FloorPlanFragment.this.markers = markers;
                Activity activity = getHostActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSelectedGroupCounts(selectedGroups);
                            if (selectedGroups != null) {
                                for (String id : selectedGroups) {
                                    showGroupMarkers(id);
                                }
                            }
                        }
                    });
                }
            }
        }, mapId, eventId, imageScale).start();

        floorPlanView.setImageDrawable(new BitmapWrapper(fullsizeMap));

        // Load the current view matrix (zoom and pan)
        imageMatrix = floorPlanView.getImageViewMatrix();
        pathDrawer.updateMatrix(imageMatrix);

        // Override background color of imageViewTouch with the color of the first pixel within the bitmap
        int color = fullsizeMap.getPixel(0, 0);
        floorPlanView.setBackgroundColor(color);

        // Starts a route from the arguments here when the calculator finished first; otherwise
        // onFragmentReady starts it.
        if (routeCalculator.isReady()) {
            startRouteFromExtras();
        }

        // An exhibitor or session named in the arguments becomes the selected marker and is
        // centred. Sessions read their position from xpos and ypos instead of x1 and y1.
        if (getArgs().containsKey("exhibitorid")) {
            JsonRecord exhibitor = SpeakerDatabase.findFirst("exhibitors", "id", getArgs().getString("exhibitorid"));
            ExhibitorMarker marker = new ExhibitorMarker(this, exhibitor, "x1", "y1", imageScale);
            addMarkerToContainer(marker);
            centerOnMarker(marker);
        }

        if (getArgs().containsKey("sessionid")) {
            JsonRecord session = SpeakerDatabase.findFirst("sessions", "id", getArgs().getString("sessionid"));
            SessionMarker marker = new SessionMarker(this, session, "xpos", "ypos", imageScale);
            addMarkerToContainer(marker);
            centerOnMarker(marker);
        }

        if (getArgs().containsKey("groupid")) {
            // Group ids passed as a string list in the arguments draw their markers and counts
            // directly, without the stored multiple-choice selection.
            ArrayList<String> ids = getArgs().getStringArrayList("groupid");
            for (String id : ids) {
                showGroupMarkers(id);
            }

            showSelectedGroupCounts(ids);
        }
    }
}
