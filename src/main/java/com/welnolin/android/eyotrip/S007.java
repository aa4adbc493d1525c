/*
 * Shows one trip on a map, with the recorded track as a red line, each located note as a marker,
 * and a text/photo panel for the focused marker. onCreate loads the trip and its notes, builds the
 * track overlay and the marker overlay, then either follows the device location (when the trip's
 * run flag is 1) or centres on the data and defers a fitting zoom until the window has focus.
 * createBallon, refresh and getFitZoom share the lat/lng bounds fields, which start inverted and
 * are widened by every track point and located note. A broadcast receiver keeps markers and track
 * current from upload, thumbnail and location events, deferring refreshes while the activity is
 * paused.
 */
package com.welnolin.android.eyotrip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DBAdapter.NoteData;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.widget.MyMapView;
import com.welnolin.android.eyotrip.widget.NoteMarker;
import com.welnolin.android.eyotrip.widget.PixelConverter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class S007  extends MapActivity {
	static final String TAG="S007";
	
	private MyMapView mapView;
	private List<Overlay> mapOverlays;
	private MapController mapController;
	/**
	 * Every note of the trip, read from the database in onCreate and re-read by refresh.
	 * createBallon turns the located ones into markers.
	 */
	public ArrayList<NoteData> notelist=null;
	/**
	 * The subset of notes with a non-empty photo name, rebuilt by each createBallon call and
	 * passed to S005 by the take-photo button.
	 */
	public ArrayList<NoteData> photolist=null;
	private long tid;
	private String ttitle;
	private String basePath;
	public ServiceConnection mSc=null;
	private CustomItemizedOverlay markers=null;
	private MyLocationOverlay myLocationOverlay=null;
	private RouteOverlay route=null;
	private RelativeLayout layoutUp;
	private RelativeLayout layoutDown;
	private ArrayList<GeoPoint> routePoints=null;
	/**
	 * Becomes true once a track overlay exists, either from the saved track or from the first live
	 * location. isRouteDisplayed reports it, and the location receiver checks it so only one
	 * RouteOverlay is created.
	 */
	private boolean routadded=false;
	private Toast toast=null;
	private boolean isPaused;
	/**
	 * A PixelConverter over mapView. RouteOverlay compares its pixel placement of the map centre
	 * with the map's own projection to shift the track when not in satellite mode.
	 */
	private Projection fixProjection=null;
	private BroadcastReceiver mIntentReceiver=null;
	/**
	 * Set when an upload broadcast asks for a reload. A reload that arrives while paused is done
	 * by onResume, and refresh clears the flag.
	 */
	private boolean refflag=false;
	
	/**
	 * Opens S005 in mode 1 and clears activities above it. It passes the trip id, title, base path
	 * and the current photo list.
	 */
	private View.OnClickListener mTakePhotoListener = new View.OnClickListener() {
        public void onClick(View v) {             
        	Intent intent = new Intent(S007.this,S005.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	Bundle bundle = new Bundle();
        	bundle.putString("basePath",basePath);
        	bundle.putInt("mode",1);
        	bundle.putLong("tid",tid);
        	bundle.putString("ttitle",ttitle);
        	bundle.putSerializable("photolist", photolist);
        	intent.putExtras(bundle);
        	startActivity(intent);
        }
    };

    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {             
        	markers.prev();
        }
    };
    
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {             
        	markers.next();
        }
    };
    
    /**
     * Opens S003 for the current trip; no photo list or mode is passed here.
     */
    private View.OnClickListener mNewNoteListener = new View.OnClickListener() {
        public void onClick(View v) {             
        	Intent intent = new Intent(S007.this,S003.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("basePath",basePath);
        	bundle.putLong("tid", tid);
        	bundle.putString("ttitle", ttitle);
        	intent.putExtras(bundle);
        	startActivity(intent);
        }
    };
    
	/**
	 * Marker layer for located notes, which also drives the balloon panels. Focus changes arrive
	 * through the listener set in the constructor: a new focus swaps marker drawables and fills a
	 * panel, and losing focus hides both panels. highIndex is the list index of the highlighted
	 * marker, and -1 means none.
	 */
	public class CustomItemizedOverlay extends ItemizedOverlay<NoteMarker>{
		private Context context;
		private ArrayList<NoteMarker> mapOverlays = new ArrayList<NoteMarker>();
		private int highIndex=-1;
		private Drawable dMarker,hMarker;
		private TextView textUp,textDown;
		private ImageView imageUp,imageDown;
		/**
		 * Holds only the "no more" hint from next/prev, so a repeated press cancels the old hint
		 * before showing a new one.
		 */
		private Toast toast=null;
		private int bitmapWidth;
		private int bitmapHeight;
		
		public CustomItemizedOverlay(Drawable defaultMarker,Drawable highlight,Context ctx) {
			// Both drawables are bounded at centre-bottom, so the marker tip sits on the point,
			// and swapping default and highlight keeps the same anchor.
			super(boundCenterBottom(defaultMarker));
			dMarker=boundCenterBottom(defaultMarker);
			hMarker=boundCenterBottom(highlight);
			this.context=ctx;

        	textUp=(TextView)layoutUp.findViewById(R.id.textUp);
        	textDown=(TextView)layoutDown.findViewById(R.id.textDown);
        	imageUp=(ImageView)layoutUp.findViewById(R.id.imageUp);
        	imageDown=(ImageView)layoutDown.findViewById(R.id.imageDown);
        	
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			// Only the bounds of the placeholder picture are read
			BitmapFactory.decodeResource(context.getResources(),R.drawable.nopic,options);
			bitmapWidth=options.outWidth;
			bitmapHeight=options.outHeight;
			
			LayoutParams imageLayout = new LayoutParams(bitmapWidth,bitmapHeight);
			imageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			// One LayoutParams object sized to the placeholder picture is shared by both image
			// views. It pins them to the right edge, vertically centred, with a left margin of a
			// tenth of the width (for example 120 px wide gives 12 px).
			imageLayout.setMargins(bitmapWidth/10, 0, 0, 0);
			imageUp.setLayoutParams(imageLayout);
			imageDown.setLayoutParams(imageLayout);
        	
			setOnFocusChangeListener(new OnFocusChangeListener(){

				public void onFocusChanged(ItemizedOverlay overlay,OverlayItem newFocus) {
					// selectItem runs before highIndex is updated, so it can still reset the
					// previously highlighted marker to the default drawable.
					if(newFocus!=null){
						selectItem((NoteMarker) newFocus);
						highIndex=getLastFocusedIndex();
					}else{
						lostFocus();
					}
				}
				
			});
		}
		
		/**
		 * Steps focus to the following marker and pans there. With nothing highlighted it starts
		 * at index 0. On the last marker it only shows a hint, and with no markers it does
		 * nothing.
		 */
		public void next(){
			if(toast!=null){
				toast.cancel();
				toast=null;
			}
			if(this.size()>0){
				if(highIndex==-1){
					mapController.animateTo(mapOverlays.get(0).getPoint());
					setFocus(mapOverlays.get(0));
				}else{
					if(highIndex<(this.size()-1)){
						mapController.animateTo(mapOverlays.get(highIndex+1).getPoint());
						setFocus(mapOverlays.get(highIndex+1));
					}else{
						toast=Toast.makeText(S007.this, "后面没有了", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		}

		/**
		 * Mirror of next: with nothing highlighted it jumps to the last marker, and at index 0 it
		 * shows a hint instead of wrapping.
		 */
		public void prev(){
			if(toast!=null){
				toast.cancel();
				toast=null;
			}
			if(this.size()>0){
				if(highIndex==-1){
					mapController.animateTo(mapOverlays.get(this.size()-1).getPoint());
					setFocus(mapOverlays.get(this.size()-1));
				}else{
					if(highIndex>0){
						mapController.animateTo(mapOverlays.get(highIndex-1).getPoint());
						setFocus(mapOverlays.get(highIndex-1));
					}else{
						toast=Toast.makeText(S007.this, "前面没有了", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		}
				
		public void selectLast(){
			if(this.size()>0){
				setFocus(mapOverlays.get(this.size()-1));
			}
		}
		
		@Override
		protected NoteMarker createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return mapOverlays.size();
		}

		/**
		 * Focuses the first marker whose note id matches; an unknown id leaves focus unchanged.
		 * setFocus then reaches selectItem through the focus listener.
		 */
		public void select(long id){
			Iterator<NoteMarker> it=mapOverlays.iterator();
			NoteMarker item;
			while(it.hasNext()){
				item=it.next();
				if(item.id==id){
					setFocus(item);
					break;
				}
			}
		}
		
		/**
		 * Fills one of the two panels for the focused item. layoutUp is used when the map centre's
		 * latitude is greater than the item's, layoutDown otherwise. With a photo name (snippet),
		 * the picture is shown at the right and the text is laid out left of it. Without one, the
		 * image is hidden and the text takes plain wrap-content params. An empty title shows a
		 * placeholder label.
		 */
		public void selectItem(NoteMarker item){
			if(highIndex!=-1){
				mapOverlays.get(highIndex).setMarker(dMarker);
			}
			item.setMarker(hMarker);
	        GeoPoint p = item.getPoint();
	        GeoPoint c = mapView.getMapCenter();
	        
	        // Both panels are hidden first, so only the one chosen below is visible afterwards.
	        layoutUp.setVisibility(View.GONE);
	        layoutDown.setVisibility(View.GONE);

	        if(c.getLatitudeE6()>p.getLatitudeE6()){
	        	if(item.getSnippet()!=null && item.getSnippet().length()>0){
	        		// The photo is looked up under basePath + tid + separator + ttitle, the same
	        		// folder that OnImageClickListener uses.
	        		Helper.setSnap(S007.this,basePath+tid+File.separator+ttitle,item.getSnippet(),imageUp);
	        		imageUp.setVisibility(View.VISIBLE);
	        		LayoutParams r = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        		r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		r.addRule(RelativeLayout.CENTER_VERTICAL);
	        		r.addRule(RelativeLayout.LEFT_OF, R.id.imageUp);
	        		textUp.setLayoutParams(r);
	        		imageUp.setOnClickListener(new OnImageClickListener());
	        	}else{
	        		LayoutParams r = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        		textUp.setLayoutParams(r);
	        		imageUp.setVisibility(View.GONE);
	        	}
	        	if(item.getTitle()==null || item.getTitle().length()==0){
	        		textUp.setText("<只有照片>");
	        	}else{
	        		textUp.setText(item.getTitle());
	        	}
	        	layoutUp.setVisibility(View.VISIBLE);
	        }else{
	        	if(item.getSnippet()!=null && item.getSnippet().length()>0){
	        		Helper.setSnap(S007.this,basePath+tid+File.separator+ttitle,item.getSnippet(),imageDown);
	        		imageDown.setVisibility(View.VISIBLE);
	        		LayoutParams r = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        		r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		r.addRule(RelativeLayout.CENTER_VERTICAL);
	        		r.addRule(RelativeLayout.LEFT_OF, R.id.imageDown);
	        		textDown.setLayoutParams(r);
	        		imageDown.setOnClickListener(new OnImageClickListener());
	        	}else{
	        		LayoutParams r = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        		textDown.setLayoutParams(r);
	        		imageDown.setVisibility(View.GONE);
	        	}
	        	if(item.getTitle()==null || item.getTitle().length()==0){
	        		textDown.setText("<只有照片>");
	        	}else{
	        		textDown.setText(item.getTitle());
	        	}
	        	layoutDown.setVisibility(View.VISIBLE);
	        }
		}
		
		/**
		 * populate must follow each add so the ItemizedOverlay base class picks up the new size
		 * and items through size and createItem.
		 */
		public void addOverlay(NoteMarker overlay) {
		    mapOverlays.add(overlay);
		    populate();
		}

	    /**
	     * Hides both panels and restores the default drawable on the highlighted marker before
	     * clearing highIndex.
	     */
	    public void lostFocus(){
	        layoutUp.setVisibility(View.GONE);
	        layoutDown.setVisibility(View.GONE);
	        if(highIndex!=-1){
    			mapOverlays.get(highIndex).setMarker(dMarker);
    			highIndex=-1;
    		}
		}
	}
	
	/**
	 * Draws the track as one red stroked path. Points outside the visible area are skipped except
	 * where a segment enters or leaves it.
	 */
	public class RouteOverlay extends Overlay
	{
	    static final String TAG = "DrawRoutePath";
	    private List<GeoPoint> points;
	    private final Paint paint;

	    public RouteOverlay() {
	      points = new ArrayList<GeoPoint>();
	      paint = new Paint();
	      paint.setColor(Color.RED);
	      paint.setStrokeWidth(3);
	      paint.setAntiAlias(true);
	      paint.setStrokeMiter(3);
	      paint.setStyle(Paint.Style.STROKE);
	    }

	    @Override
	    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	        super.draw(canvas, mapView, shadow);

	        // Only the non-shadow pass draws, so the path is painted once per frame.
	        if (!shadow) {
	          Projection projection = mapView.getProjection();

	          int dx = 0;
	          int dy = 0;
	          // Outside satellite mode, dx/dy is the pixel offset between where fixProjection and
	          // the map's projection place the centre. The visible box is shifted back by it, and
	          // every drawn point is shifted forward by it.
	          if (!mapView.isSatellite()) {
	        	  GeoPoint center = mapView.getMapCenter();
	        	  Point p1 = fixProjection.toPixels(center, null);
	        	  Point p2 = projection.toPixels(center, null);
	        	  dx = p1.x-p2.x;
	        	  dy = p1.y-p2.y;
	          }
	          
	          Path drawingPath = new Path();
	          Point pixelPoint = new Point();

	          int width = canvas.getWidth();
	          int height = canvas.getHeight();

	          // The visible box in E6 degrees: top-left gives the maximum latitude and minimum
	          // longitude, bottom-right the opposite.
	          GeoPoint bottomRight = projection.fromPixels( width - dx, height - dy);
	          GeoPoint topLeft = projection.fromPixels(0 - dx, 0 - dy);

	          int maxLat = topLeft.getLatitudeE6();
	          int minLat = bottomRight.getLatitudeE6();
	          int minLon = topLeft.getLongitudeE6();
	          int maxLon = bottomRight.getLongitudeE6();

	          boolean preOutOfBounds = true;
	          boolean preWasMoveTo = true;

	          final int pointsSize = points.size(); // To avoid multiple calls to size()

	          int moveToLat = Integer.MAX_VALUE;
	          int moveToLon = Integer.MIN_VALUE;

	           for (int i = 0; i < pointsSize; i++) {

	             int pointLatInt = points.get(i).getLatitudeE6();
	             int pointLonInt = points.get(i).getLongitudeE6();

	             boolean currentOutOfBounds = pointLatInt < minLat || pointLatInt > maxLat ||
	                                          pointLonInt < minLon || pointLonInt > maxLon;

	             // A run of out-of-bounds points only remembers its latest point as the pending
	             // start, so a line is drawn from the last outside point into view. For example,
	             // with points A(out), B(out), C(in), only B is used as the moveTo before the line
	             // to C.
	             if (i == 0 || (preOutOfBounds && currentOutOfBounds)) {
	                moveToLat = pointLatInt;
	                moveToLon = pointLonInt;
	                preWasMoveTo = true;
	             } else {
	                // The pending start is turned into a moveTo only when a line is about to be
	                // drawn, so isolated points produce no path commands.
	                if(preWasMoveTo) {
	                   GeoPoint geoPoint = new GeoPoint(moveToLat, moveToLon);
	                   projection.toPixels(geoPoint, pixelPoint);

	                   drawingPath.moveTo(pixelPoint.x+dx, pixelPoint.y+dy);
	                   preWasMoveTo = false;
	                }
	                GeoPoint geoPoint = new GeoPoint(pointLatInt, pointLonInt);
	                projection.toPixels(geoPoint, pixelPoint);

	                drawingPath.lineTo(pixelPoint.x+dx, pixelPoint.y+dy);
	             }

	             preOutOfBounds = currentOutOfBounds;
	          }

	          canvas.drawPath(drawingPath, paint);
	       }
	    }

	    /**
	     * Keeps the given list rather than copying it, so later adds through addPoint or to
	     * routePoints change the same list.
	     */
	    public void setPoints(ArrayList<GeoPoint> points){
	      this.points = points;
	    }
	    
	    public void addPoint(GeoPoint p){
	      this.points.add(p);
	    }
	}

	/**
	 * Opens S005 in mode 3 for the focused marker's photo, passing its full path and note id.
	 * Nothing happens if no marker has focus.
	 */
	public class OnImageClickListener implements OnClickListener {

	    public void onClick(View v) {        
	    	NoteMarker nm=markers.getFocus();
	    	if(nm!=null){
	    		Intent intent = new Intent(S007.this,S005.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		Bundle b = new Bundle();
	    		b.putString("path",basePath+tid+File.separator+ttitle+File.separator+nm.getSnippet());
	    		b.putString("basePath",basePath);
	        	b.putInt("mode",3);
	        	b.putLong("tid", tid);
	        	b.putString("ttitle", ttitle);
	        	b.putLong("id", nm.id);
	    		intent.putExtras(b);
	    		startActivity(intent);
	    	}
	    }
	  }
	
	/**
	 * Picks a zoom that fits the bounds around the current centre. It takes the larger distance
	 * from the centre to either bound on each axis and projects that box to pixels. Then it steps
	 * the current zoom down while the box is at least as wide (or tall) as the view, and up while
	 * it fits within half. The result stays between minz and 18.
	 */
	private int getFitZoom() { 
		double da,dn;
      int w = mapView.getWidth(); 
      int h = mapView.getHeight(); 
      int z = mapView.getZoomLevel(); 
      int minz=1;
      int maxz=18;

    if (w > 0 && h > 0) { 
        Projection p = mapView.getProjection(); 
        int a1;
        int a2;
        // minz grows by one for each halving of the larger view side above 256 px: 800 gives 400
        // (minz 2), then 200, so minz is 3.
        for (int a = Math.max(w, h); a > 256; a >>= 1) { 
            minz++; 
        } 
        GeoPoint c=mapView.getMapCenter();
        double ca = c.getLatitudeE6() / 1E6f;
        double cn = c.getLongitudeE6() / 1E6f;
        // In satellite mode the bounds are used as stored. Otherwise both corners go through
        // gps2gg first, so they match the centre read from the map.
        if(mapView.isSatellite()){
          da = Math.max(Math.abs(ca-mina), Math.abs(ca-maxa));
          dn = Math.max(Math.abs(cn-minn), Math.abs(cn-maxn));
        }else{
        	GeoPoint point=new GeoPoint((int)(maxa*1E6),(int)(maxn*1E6));
  	      	GeoPoint p1=PixelConverter.gps2gg(mapView.fixdbfile, point);
  	      	point=new GeoPoint((int)(mina*1E6),(int)(minn*1E6));
  	      	GeoPoint p2=PixelConverter.gps2gg(mapView.fixdbfile, point);
  	      	da = Math.max(Math.abs(ca-p2.getLatitudeE6() / 1E6f), Math.abs(ca-p1.getLatitudeE6() / 1E6f));
  	      	dn = Math.max(Math.abs(cn-p2.getLongitudeE6() / 1E6f), Math.abs(cn-p1.getLongitudeE6() / 1E6f));
        }
  	    Point b1=p.toPixels(new GeoPoint((int)((ca-da)*1E6),(int)((cn+dn)*1E6)), null);
  	    Point b2=p.toPixels(new GeoPoint((int)((ca+da)*1E6),(int)((cn-dn)*1E6)), null);
  	    a1=Math.abs(b1.x-b2.x);
  	    a2=Math.abs(b1.y-b2.y);
  	    // The axis compared is chosen from integer ratios of box size to view size. For example,
  	    // w=480 and a1=2000: a1 halves to 1000, 500 and 250 while w<=a1, so z drops by 3. Then w
  	    // becomes 240, which is not above 250, so no step back up.
  	    if(a1/w>a2/h){
  	    	while(w<=a1){
  	    		a1>>=1;
  	    		if(--z<=minz){
  	    			z=minz;
  	    			break;
  	    		}
  	    	}
  	    	w >>= 1; 
            while (w > a1) { 
                a1 <<= 1; 
                if (++z >= maxz) { 
                    z = maxz; 
                    break;
                } 
            } 
  	    }else{
  	    	while(h<=a2){
  	    		a2>>=1;
	    		if(--z<=minz){
	    			z=minz;
	    			break;
	    		}
	    	}
	    	h >>= 1; 
          while (h > a2) { 
              a2 <<= 1; 
              if (++z >= maxz) { 
                  z = maxz; 
                  break;
              } 
          } 
  	    } 
    } 
    return z; 
  } 
  
  /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Registering with the application and super.onCreate run inside a try. If they throw, the
    	// same extras go to S012, a message is shown, and this activity finishes before any layout
    	// is set.
    	try{
  		EyotripApplication softApplication=(EyotripApplication)getApplication();
  		softApplication.pushActiviy(this);
  	    super.onCreate(savedInstanceState);
    	}catch(Exception e){
	    	Toast.makeText(getApplicationContext(), "这台手机的内置谷歌地图与系统版本不符!", Toast.LENGTH_LONG).show();
	    	Intent intent = new Intent(S007.this,S012.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	        Bundle b=getIntent().getExtras();
	        intent.putExtras(b);
	        startActivity(intent);
            finish();
            return;
	    }
        setContentView(R.layout.s007);
        SharedPreferences myPreferences=getSharedPreferences("logger", MODE_PRIVATE);
        SharedPreferences.Editor editor=myPreferences.edit();
        // Records mapEngine as 1 in the "logger" preferences each time this screen opens.
        editor.putInt("mapEngine",1);
        editor.commit();
        mapView = (MyMapView)findViewById(R.id.mapView);
    	// PixelConverter.gps2gg reads this database path for every coordinate correction, so it
    	// must be set before fixProjection or any conversion is used.
    	mapView.fixdbfile=getDatabasePath("fixdata2").getAbsolutePath();
		fixProjection=new PixelConverter(mapView);
        // Restores the last satellite choice saved by the options menu.
        if(myPreferences.getBoolean("satellite", false)){
        	mapView.setSatellite(true);
        }else{
        	mapView.setSatellite(false);
        }
        Bundle b=getIntent().getExtras();
        basePath=FileAdapter.getBasePath();
        tid=b.getLong("tid");
        ttitle=b.getString("ttitle");
        DBAdapter dba=new DBAdapter(getApplicationContext());
        dba.openRead();
        TripData td=dba.getTrip(tid);
        notelist=dba.getNoteList(tid);
        dba.close();
        
    	layoutUp = (RelativeLayout)findViewById(R.id.layoutUp);
    	// Alpha 204 of 255 makes both panel backgrounds about 80% opaque.
    	layoutUp.getBackground().setAlpha(204);
    	layoutUp.setVisibility(View.GONE);
    	layoutDown = (RelativeLayout)findViewById(R.id.layoutDown);
    	layoutDown.getBackground().setAlpha(204);
    	layoutDown.setVisibility(View.GONE);
    	
    	Button btnP=(Button)findViewById(R.id.buttonP);
    	Button btnN=(Button)findViewById(R.id.buttonN);
    	btnP.setOnClickListener(mPrevListener);
    	btnN.setOnClickListener(mNextListener);
    	
    	Button btnPhoto=(Button)findViewById(R.id.buttonPhoto);
        Button btnNote=(Button)findViewById(R.id.buttonNote);
        btnPhoto.setOnClickListener(mTakePhotoListener);
        btnNote.setOnClickListener(mNewNoteListener);
        // Photo and new-note buttons stay visible only when the trip's run flag is 1.
        if(td.run!=1){
        	btnPhoto.setVisibility(View.GONE);
        	btnNote.setVisibility(View.GONE);
        }
        	
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        mapOverlays=mapView.getOverlays();
        
		routePoints=FileAdapter.decodeTrack(basePath,tid);
		// The track joins the bounds only when run is not 1. Inserting it at index 0 puts it
		// beneath the markers added later.
		if(routePoints!=null){
			if(td.run!=1){
				Iterator<GeoPoint> it=routePoints.iterator();
			    GeoPoint gp;
			    while(it.hasNext()){
			    	gp=it.next();
			    	maxa=(gp.getLatitudeE6()/1E6)>maxa?(gp.getLatitudeE6()/1E6):maxa;
			    	mina=(gp.getLatitudeE6()/1E6)<mina?(gp.getLatitudeE6()/1E6):mina;
			    	maxn=(gp.getLongitudeE6()/1E6)>maxn?(gp.getLongitudeE6()/1E6):maxn;
			    	minn=(gp.getLongitudeE6()/1E6)<minn?(gp.getLongitudeE6()/1E6):minn;
			    }
			}
		    routadded=true;
		    route=new RouteOverlay();
		    route.setPoints(routePoints);
		    mapOverlays.add(0,route);
		}

		// Builds the markers and widens the bounds with every located note; it needs markers,
		// layoutUp/layoutDown and mapOverlays set up above.
		createBallon();
		
		boolean fcenter=false;
		long id=b.getLong("id");
		// An id extra centres on that note and focuses it, converting the point first when not in
		// satellite mode. Notes with a zero lat or lng are never matched, as they have no marker.
		if(id!=0){
			Iterator<NoteData> it=notelist.iterator();
	        NoteData nd;
	        while(it.hasNext()){
	        	nd=it.next();
	        	if(nd.id==id && nd.lat!=0 && nd.lng!=0){
	        		GeoPoint point=new GeoPoint((int)(nd.lat*1E6),(int)(nd.lng*1E6));
	        		if(point!=null && !mapView.isSatellite()){
	        			point=PixelConverter.gps2gg(mapView.fixdbfile, point);
	        		}
            		mapController.setCenter(point);
            		markers.select(id);
            		fcenter=true;
            		break;
	        	}
	        }
		}
		
		if(td.run==1){
			mapController.setZoom(16);
			// Tapping the location dot is passed to the base class but reported as unhandled, so
			// markers beneath still receive taps. Drawing converts a real fix the same way markers
			// are converted when not in satellite mode.
			myLocationOverlay=new MyLocationOverlay(this, mapView){
				@Override
				public boolean onTap(GeoPoint p, MapView map) {
					super.onTap(p, map);
					return false;
				}
				@Override
				public void drawMyLocation(Canvas canvas, MapView mapView,
						Location lastFix, GeoPoint myLocation, long when) {
					super.drawMyLocation(canvas, mapView, lastFix, (lastFix==null)?myLocation:((mapView.isSatellite())?myLocation:PixelConverter.gps2gg(((MyMapView) mapView).fixdbfile, myLocation)), when);
				}
			};
			// Without a note to centre on, a hint is shown and the map pans to the first fix.
			if(!fcenter){
				toast=Toast.makeText(S007.this, "正在获取当前位置", Toast.LENGTH_LONG);
				toast.show();
				myLocationOverlay.runOnFirstFix(first);
			}
			mapOverlays.add(myLocationOverlay);
		}else if(maxa<mina || maxn<minn){
			Toast.makeText(S007.this, "没有在地图上显示的内容", Toast.LENGTH_LONG).show();
		}else{
			if(!fcenter){
				// Multiplying the sum by 500000 averages and scales to E6 in one step: maxa 31.2
				// and mina 31.0 give 62.2 × 500000 = 31100000, that is 31.1°.
				GeoPoint point=new GeoPoint((int)((maxa+mina)*500000),(int)((maxn+minn)*500000));
				if(point!=null && !mapView.isSatellite()){
					point=PixelConverter.gps2gg(mapView.fixdbfile, point);
				}
			    mapController.setCenter(point);
			}
			// Zoom is set to 21 here, and needzoom makes onWindowFocusChanged replace it with
			// getFitZoom once the view has a real size; getFitZoom returns the zoom unchanged
			// while width or height is 0.
			mapController.setZoom(21);
			needzoom=true;
		}
		
		mIntentReceiver= new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
				// An upload event with no extras, or with id 0, marks a reload. It runs at once if
				// not paused, or later in onResume.
				if("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED".equals(action)) {
					Bundle b=intent.getExtras();
					if(b!=null){
						long aid=b.getLong("id");
						if(aid==0)
							refflag=true;
					}else refflag=true;
					if(!isPaused && refflag)
						refresh();
				}else if("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE".equals(action)){
					// Clearing and restoring focus runs selectItem again, which reloads the
					// focused note's picture.
					NoteMarker nm=markers.getFocus();
					if(nm!=null){
						markers.setFocus(null);
						markers.setFocus(nm);
					}
				}else if("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED".equals(action)) {
					// Status 1 carries a fix. The first one creates the track overlay at index 0,
					// later ones are appended, and the map is redrawn only when not paused.
					Bundle b=intent.getExtras();
					if(b!=null){
		    			int state=b.getInt("status");
		        		if(state==1){
		        			double ilat = b.getDouble("lat");
		        			double ilng = b.getDouble("lng");
		    				GeoPoint point=new GeoPoint((int)(ilat*1E6),(int)(ilng*1E6));
	        				if(!routadded){
	        					routadded=true;
	        					route=new RouteOverlay();
	        			    	routePoints=new ArrayList<GeoPoint>();
	        					routePoints.add(point);
	        					route.setPoints(routePoints);
	        					List<Overlay> mapOverlays = mapView.getOverlays();
	        				    mapOverlays.add(0,route);
	        				}else{
	        					route.addPoint(point);
	        					if(!isPaused){
	        						mapView.invalidate();
	        					}
	        				}
		        		}
					}
				}
	        }
	    };

        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
        intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE");
        // Live location events are listened to only while the trip is running, matching the
        // location overlay set up above.
        if(td.run==1)
        	intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED");
		registerReceiver(mIntentReceiver, intentToReceiveFilter);
        
    	ImageView btnBack=(ImageView)findViewById(R.id.buttonBack);
    	btnBack.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			finish();
    		}
    	});
    }
    
    /**
     * Passed to runOnFirstFix; it hands the real work to mHandler so it runs on the thread that
     * created the handler.
     */
    final Runnable first=new Runnable() {
    	public void run() {
            mHandler.postDelayed(runnable, 1);
    	}
    };
    
    final Runnable runnable=new Runnable() {  
        public void run() { 
        	// On a known location it cancels the waiting hint and pans there, converting when not
        	// in satellite mode. It then shows the locate button, which repeats the same pan on
        	// each press.
        	if(myLocationOverlay.getMyLocation()!=null){
        		toast.cancel();
        		toast=null;
        		GeoPoint loc=myLocationOverlay.getMyLocation();
    			if(loc!=null && !mapView.isSatellite()){
    				loc=PixelConverter.gps2gg(mapView.fixdbfile, loc);
    			}
    			
        		mapController.animateTo(loc);
            	ImageView btnLoc=(ImageView)findViewById(R.id.buttonLoc);
            	btnLoc.setVisibility(View.VISIBLE);
            	btnLoc.setOnClickListener(new OnClickListener(){
            		public void onClick(View v) {
            			GeoPoint loc=myLocationOverlay.getMyLocation();
            			if(loc!=null){
            				if(!mapView.isSatellite()){
            					loc=PixelConverter.gps2gg(mapView.fixdbfile, loc);
            				}
            				
            				mapController.animateTo(loc);
            			}
            		}
            	});
        	}
        }  
    };
	/**
	 * Rebuilds the marker overlay from notelist: it drops the old one, creates a new one and
	 * refills photolist. It widens the bounds with each note whose lat and lng are both non-zero.
	 * The overlay is added only when at least one such note exists, and the return value says
	 * whether it was.
	 */
	private boolean createBallon(){
		// The old overlay is in the map list only if it had items, because it is added only when
		// has is true.
		if(markers!=null && markers.size()>0){
        	mapOverlays.remove(markers);
		}
        photolist=new ArrayList<NoteData>();
        Drawable marker = getResources().getDrawable(R.drawable.m_blue);
        Drawable highlight = getResources().getDrawable(R.drawable.m_yellow);
        markers = new CustomItemizedOverlay(marker,highlight,this);
        Iterator<NoteData> it=notelist.iterator();
        NoteData nd;
        NoteMarker overlayitem;
        GeoPoint point;
        boolean has=false;
        while(it.hasNext()){
        	nd=it.next();
    		if(nd.photo!=null && nd.photo.length()>0){
    			photolist.add(nd);
	        }
        	if(nd.lat!=0 && nd.lng!=0){
        		point=new GeoPoint((int)(nd.lat*1E6),(int)(nd.lng*1E6));
        		// Marker points use raw note coordinates.
        		overlayitem=new NoteMarker(mapView, point, nd.id,nd.content,nd.photo);
        		markers.addOverlay(overlayitem);
        		has=true;
        		maxa=(nd.lat > maxa) ? nd.lat : maxa;
    			mina=(nd.lat < mina) ? nd.lat : mina;
    			maxn=(nd.lng > maxn) ? nd.lng : maxn;
    			minn=(nd.lng < minn) ? nd.lng : minn;
        	}
        }
        if(has){
        	mapOverlays.add(markers);
        }
        return has;
    }
    
    private boolean needzoom=false;
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(needzoom){
			mapController.setZoom(getFitZoom());
			needzoom=false;
		}
	}
    
    protected boolean isRouteDisplayed() {
        return routadded;
    }
    
    /**
     * Trip bounds in degrees, starting inverted so the first point sets both ends and maxa<mina
     * means no data. They are only widened, never reset, so refresh keeps earlier extents.
     */
    double maxa = -90;
    double mina = 90;
    double maxn = -180;
    double minn = 180;
    
    /**
     * Remembers the focused note id (-1 when none), reloads notes, rebuilds the markers and
     * restores focus when that note still has a marker.
     */
    private void refresh(){
    	long id=-1;
		NoteMarker nm=markers.getFocus();
		if(nm!=null) id=nm.id;
		DBAdapter dba=new DBAdapter(getApplicationContext());
        dba.openRead();
        notelist=dba.getNoteList(tid);
        dba.close();
        createBallon();
        if(id>=0)
        	markers.select(id);
    	refflag=false;
    }
    
    @Override
    protected void onResume() {
    	// A reload requested while paused is applied before the activity becomes visible.
    	if(refflag) refresh();
        super.onResume();
        isPaused=false;
        // Location updates run only between onResume and onPause.
        if (myLocationOverlay != null) {
        	myLocationOverlay.enableMyLocation();
        }
        mapView.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused=true;
        if (myLocationOverlay != null) {
        	myLocationOverlay.disableMyLocation();
        }      
    }
    
    private Handler mHandler = new Handler();  

    @Override
    protected void onDestroy() {
    	// Unregisters the receiver once and removes this activity from the application's list,
    	// matching the push in onCreate.
    	if(mIntentReceiver!=null){
    		unregisterReceiver(mIntentReceiver);
    		mIntentReceiver=null;
    	}
    	EyotripApplication softApplication=(EyotripApplication)getApplication();
  		softApplication.popActiviy(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0, 1 and 2 are matched in onOptionsItemSelected, and getItem uses the same
    	// order.
    	menu.add(0, 0, 0, "百度地图");
        menu.getItem(0).setIcon(android.R.drawable.ic_menu_compass);
        if(mapView.isSatellite()){
        	menu.add(0, 1, 1, "普通视图");
        }else{
        	menu.add(0, 1, 1, "卫星图");
        }
        menu.getItem(1).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(0, 2, 2, "路况");
		menu.getItem(2).setIcon(android.R.drawable.ic_menu_directions);
		menu.getItem(2).setCheckable(true);
        return super.onCreateOptionsMenu(menu);
    }    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu labels and the traffic check are refreshed each time the menu opens, since
		// satellite and traffic can change after it was built.
		if(mapView.isSatellite()){
    		menu.getItem(1).setTitle("普通视图");
    	}else{
    		menu.getItem(1).setTitle("卫星图");
    	}
		if(mapView.isTraffic())
			menu.getItem(2).setChecked(true);
		else
			menu.getItem(2).setChecked(false);
        return super.onPrepareOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {         
           case 0:
           {
	           		// Hands the current trip and any focused note id to S012, then finishes this
	           		// screen.
	           		Intent intent = new Intent(S007.this,S012.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			        Bundle b=new Bundle();
			        b.putString("basePath",basePath);
			        b.putLong("tid", tid);
			        b.putString("ttitle", ttitle);
					NoteMarker nm=markers.getFocus();
					if(nm!=null) 
						b.putLong("id", nm.id);
			        intent.putExtras(b);
		            startActivity(intent);
		            finish();
           }
           break;
           
           case 1:
           {
    		   // The map centre is converted with gg2gps before switching to satellite and with
    		   // gps2gg when leaving it, so the same place stays centred. The new mode is then
    		   // saved for the next onCreate.
    		   if (!mapView.isSatellite()) {
		        	GeoPoint ge=mapView.getMapCenter();
		        	ge=PixelConverter.gg2gps(mapView.fixdbfile, ge);
		            mapView.setSatellite(true);
		            mapController.setCenter(ge);
		       } else {
		    	   GeoPoint ge=mapView.getMapCenter();
		    	   ge=PixelConverter.gps2gg(mapView.fixdbfile, ge);
		           mapView.setSatellite(false);
		           mapController.setCenter(ge);
		       }
		       SharedPreferences myPreferences=getSharedPreferences("logger", MODE_PRIVATE);
		       SharedPreferences.Editor editor=myPreferences.edit();
		       editor.putBoolean("satellite", mapView.isSatellite());
		       editor.commit();
           }
           break;
           
           case 2:
        	   mapView.setTraffic(!mapView.isTraffic());
               break;             

        }
        return super.onOptionsItemSelected(item);
    }
}
