/*
 * Supplies list rows built from parallel lists of titles, optional subtitles and per-row active
 * flags, with optional numbering, checkboxes, single selection, icons or colour swatches, and
 * dividers. Setters only store options in fields, and getView reads them all each time a row is
 * bound, so a change shows on the next redraw. AllowSelection, ShowCheckBox and addIcon size their
 * per-row data from the title count at call time, so they belong after the title list is filled.
 * The selections and checks arrays are shared between the adapter and the row listeners, which
 * write into them on user input; callers read checks back through getChecked. Clicks reach the
 * caller through CustomListener.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
	
	/**
	 * When true, rows marked inactive can still be checked; the selection mode does not look at
	 * it.
	 */
	private boolean allowSelectInactive=false;
	/**
	 * When true, each title is prefixed with its 1-based position.
	 */
	private boolean count=true;
	private boolean selection=false;
	private boolean checkbox=false;
	public 			CustomListener listener;
	
	private final Context 			context;
	private final ArrayList<String> titleText;
	private final ArrayList<String> subtitleText;
	private ArrayList<Boolean> 		active;
	private ArrayList<Integer>		icons;
	private ArrayList<Integer>		tints;
	/**
	 * One flag per row, sized in AllowSelection; Select and a row click clear all flags and then
	 * set one, so at most one is true.
	 */
	private boolean[] 				selections;
	/**
	 * One flag per row for checkbox state, written by the row listeners and read by callers
	 * through getChecked; null until ShowCheckBox.
	 */
	private boolean[] 				checks;
	/**
	 * Selection overlay of the row last bound or clicked as selected, hidden when another row is
	 * clicked.
	 */
	private FrameLayout 			lastSelected;

	private int 					colorBackground		=	Color.WHITE;
	private int 					colorActive			=	Color.BLACK;
	private int 					colorInactive		=	Color.GRAY;
	private int 					colorCellSelector	=	Color.GRAY; 
	
	private int 					padding				=0;
	private int 					margins[]			={0,0,0,0};
	
	/**
	 * Multiplier from the units used for margins, padding and swatch size to pixels; the shorter
	 * constructor fixes it at 1.
	 */
	private float					density;
	
	private TextSize				textSize			=TextSize.NORMAL;
	private int						textAlignment		=Gravity.LEFT;
	
	private Position				imagePosition		=Position.RIGHT;
	
	/**
	 * Divider colour as ARGB; 0 is fully transparent.
	 */
	private int						colorDivider		=0;
	private	DividerStyle			divinerStyle		=DividerStyle.INVISIBLE;
	private int						divinerPadding		=0;
	private boolean					divinerAtEnd		=false;
	
			/**
			 * When true, the icons list holds colour values drawn as swatches instead of drawable
			 * resource ids.
			 */
			boolean					colorAsIcon 		=false;
			public int				height				=0;
			/**
			 * Row given the selector colour in the drop-down view.
			 */
			public int				selectedItem		=0;
			

	public CustomAdapter(Context context, ArrayList<String> titleText, ArrayList<String> subtitleText, ArrayList<Boolean> active, float density, boolean count, boolean colorAsIcon) {
		this.context=context;
		this.titleText=titleText;
		this.subtitleText=subtitleText;
		this.active=active;
		this.count=count;
		this.density=density;
		
		this.colorAsIcon=colorAsIcon;
	}
	
	/**
	 * Leaves colorAsIcon false and density 1, so margins, padding and heights are taken as raw
	 * pixels.
	 */
	public CustomAdapter(Context context, ArrayList<String> titleText, ArrayList<String> subtitleText, ArrayList<Boolean> active, boolean count) {
		this.context=context;
		this.titleText=titleText;
		this.subtitleText=subtitleText;
		this.active=active;
		this.count=count;
		this.density=1;
	}
	public boolean[] getChecked(){
		return this.checks;
	}
	public void allowSelectInactive(boolean inactive){
		this.allowSelectInactive=inactive;
	}
	/**
	 * Calling it again clears any earlier selection; the array length is the title count now, so
	 * rows added later have no entry.
	 */
	public void AllowSelection(){
		this.selection=true;
		this.selections=new boolean[this.titleText.size()];
		for(int a=0;a<this.titleText.size();a++){
			this.selections[a]=false;
		}
	}
	/**
	 * Turns selection on and leaves only item marked; an out-of-range item, e.g. Select(5) with
	 * three titles, leaves every row unselected.
	 */
	public void Select(int item){
		this.AllowSelection();
		if((item>=0)&&(this.selections.length>item))
			this.selections[item]=true;
	}
	/**
	 * Checkbox mode reads the active list for every row, so that list must be non-null with one
	 * entry per title.
	 */
	public void ShowCheckBox(){
		this.checkbox=true;
		this.checks=new boolean[this.titleText.size()];
		for(int a=0;a<this.titleText.size();a++){
			this.checks[a]=false;
		}
	}
	public void setListener(CustomListener listener){
		this.listener=listener;
	}
	public void setDivinerStyle(DividerStyle divStyle, boolean atEnd){
		this.divinerStyle=divStyle;
		this.divinerAtEnd=atEnd;
	}
	public void setTextAlignment(int alignment){
		this.textAlignment=alignment;
	}
	public void setColorStyles(int colorBackground, int colorActive, int colorInactive, int colorCellSelector){
		this.colorBackground=colorBackground;
		this.colorActive=colorActive;
		this.colorInactive=colorInactive;
		this.colorCellSelector=colorCellSelector;
	}
	public void setDivinerStyle(DividerStyle divStyle, int divColor, boolean atEnd, int padding){
		this.divinerStyle=divStyle;
		this.colorDivider=divColor;
		this.divinerAtEnd=atEnd;
		this.divinerPadding=padding;
	}
	public void setTextSize(TextSize size){
		this.textSize=size;
	}
	public void setTitlePadding(int px){
		this.padding=px;
	}
	public void setTitleMargins(int left, int top, int right, int bottom){
		this.margins[0]=left;
		this.margins[1]=top;
		this.margins[2]=right;
		this.margins[3]=bottom;
	}
	/**
	 * The same icon and tint are copied once per current title; a tint of 0 applies no colour
	 * filter.
	 */
	public void addIcon(Integer icon, Integer tint, Position postition){
		this.icons=new ArrayList<Integer>();
		this.tints=new ArrayList<Integer>();
		for(int a=0;a<this.titleText.size();a++){ 
			this.icons.add(icon);
			this.tints.add(tint);
		}
		this.imagePosition=postition;
	}
	/**
	 * Clearing tints means these icons are drawn with no colour filter.
	 */
	public void addIcons(ArrayList<Integer> icons, Position postition){
		this.icons=icons;
		this.tints=null;
		this.imagePosition=postition;
	}
	public void addIcons(ArrayList<Integer> icons, ArrayList<Integer> tints, Position position){
		this.icons=icons;
		this.tints=tints;
		this.imagePosition=position;
	}
	/**
	 * Always reports position 0 and needs a listener to be set.
	 */
	public void onClickListener(View view){
		this.listener.ButtonClicked(view, 0);
	}
	
	@Override
	public int getCount() {
		return this.titleText.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Binds one row, reusing convertView when given; each option is applied on every bind because
	 * a recycled row keeps the view state left by the row it showed before.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View holder;
		if(convertView==null){
			holder = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_cell, parent, false);
		} else {
			holder = convertView;
		}
		
		final RelativeLayout layout=(RelativeLayout) holder.findViewById(R.id.layText);
		
		if(this.checkbox){
			final CheckBox checkBox=(CheckBox) holder.findViewById(R.id.checkBox);
			checkBox.setEnabled(true);
			// Keeps checks in step when the box itself is tapped.
			checkBox.setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							checks[position]=checkBox.isChecked();
						}
					}
			);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(this.checks[position]);
			// An inactive row's box is disabled unless allowSelectInactive is set.
			if(!(this.active.get(position))&&!(this.allowSelectInactive)){
				checkBox.setEnabled(false);
			}
			final RelativeLayout main=(RelativeLayout) holder.findViewById(R.id.main);
			main.setBackgroundColor(0);
			// Highlights the row while pressed and, on release, toggles the box under the same
			// active rule; returning true consumes the events, so main gets no clicks from them.
			// With selection mode also on, the block below replaces this touch listener.
			main.setOnTouchListener(new View.OnTouchListener() {  
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						main.setBackgroundColor(colorCellSelector);
						break;
						} 
					case MotionEvent.ACTION_MOVE: {
						break;
						} 
					case MotionEvent.ACTION_UP: {
						if((active.get(position))||(!(active.get(position))&&(allowSelectInactive))){
							checkBox.setChecked(!checkBox.isChecked());
							checks[position]=checkBox.isChecked();
						}
						main.setBackgroundColor(0);
						break;
						}
					 case MotionEvent.ACTION_CANCEL: {
						main.setBackgroundColor(0);
						break;
					 	}
					} 
					return true;
				}
			});
		}
		if(selection){
			final RelativeLayout main=(RelativeLayout) holder.findViewById(R.id.main);
			
			final FrameLayout selected=(FrameLayout) holder.findViewById(R.id.selected);
			
			// Moves the highlight: hides the previous overlay, shows this row's, rewrites
			// selections so only this position is true, then calls the listener, which must be
			// set.
			main.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(lastSelected!=null)
						lastSelected.setVisibility(View.INVISIBLE);
					lastSelected=selected;
					lastSelected.setVisibility(View.VISIBLE);
					for(int a=0;a<titleText.size();a++){
						selections[a]=false;
					}
					selections[position]=true;
					listener.ListCellClicked(position, false);
				}
			});
			main.setOnTouchListener(new View.OnTouchListener() {  
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						main.setBackgroundColor(colorCellSelector);
						break;
						} 
					case MotionEvent.ACTION_MOVE: {
						break;
						} 
					case MotionEvent.ACTION_UP: {
						main.setBackgroundColor(0);
						break;
						}
					 case MotionEvent.ACTION_CANCEL: {
						main.setBackgroundColor(0);
						break;
					 	}
					}
				return false;// not consumed, so the click and long click listeners still fire
				}
			});
			// A long press reports the same position with holds true; returning true keeps the
			// plain click from also firing.
			main.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					listener.ListCellClicked(position, true);
					return true;
				}
			});
			// Restores the highlight for the row being bound and records its overlay so the next
			// click can hide it.
			if((this.selections!=null)&&(this.selections.length>0)){
				if(this.selections[position]){
					selected.setVisibility(View.VISIBLE);
					this.lastSelected=selected;
				} else {
					selected.setVisibility(View.INVISIBLE);
				}
			}
		}
		TextView title 		= (TextView) 	holder.findViewById(R.id.title);
		TextView subtitle 	= (TextView) 	holder.findViewById(R.id.subtitle);
		
		title.setGravity(this.textAlignment);
		subtitle.setGravity(this.textAlignment);
		
		// The minimum row height is density × (padding + a base per size); e.g. NORMAL with
		// padding 4 at density 2 gives 2 × 36 = 72 px. Text sizes here are in sp.
		switch(this.textSize){
			case SMALL:			title.setTextSize(15);
								subtitle.setTextSize(12);
								layout.setMinimumHeight((int) (this.density*(padding+27)));
								break;
			case NORMAL:		title.setTextSize(18);
								subtitle.setTextSize(14);
								layout.setMinimumHeight((int) (this.density*(padding+32)));
								break;
			case LARGE:			title.setTextSize(21);
								subtitle.setTextSize(17);
								layout.setMinimumHeight((int) (this.density*(padding+38)));
								break;
			case XLARGE:		title.setTextSize(24);
								subtitle.setTextSize(20);
								layout.setMinimumHeight((int) (this.density*(padding+44)));
								break;	        
		}
		
		// Margins are scaled by density and truncated, so a margin of 5 at density 1.5 becomes 7
		// px.
		RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.setMargins((int)(this.margins[0]*this.density),(int)(this.margins[1]*this.density),(int)(this.margins[2]*this.density),(int)(this.margins[3]*this.density));
        layout.setLayoutParams(params);
        
        // Icons show only when a list was supplied; imagePosition picks one of two image slots,
        // with RIGHT as the fallback.
        if(this.icons!=null){
			final ImageView view;
        	switch(this.imagePosition){
				case LEFT:
					view = (ImageView) holder.findViewById(R.id.imageLeft);
					break;
				case RIGHT:
				default:
					view = (ImageView) holder.findViewById(R.id.imageRight);
					break;
	        
			}
        	// With a listener, tapping the icon reports ButtonClicked with this row's position;
        	// otherwise the image is made unclickable.
        	if(this.listener!=null){
        		view.setOnClickListener(new CustomOnClickListener(position));
        	} else {
	        	view.setClickable(false);
        	}
			view.setVisibility(View.VISIBLE);
			if(this.colorAsIcon){
				// the icon is a square filled with the item's colour inside a black frame
				int w=BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.add).getWidth();
				// The swatch bitmap is 48 × density pixels square.
				w=(int)(48*this.density);
				int h=(int)(48*this.density);
				Bitmap bmp=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bmp);
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				// Black outer square over the middle half, then the row colour inset by 2 ×
				// density; at density 2, w is 96, the frame spans 24 to 72 and the fill 28 to 68.
				canvas.drawRect(w/4, h/4, w-w/4,h-h/4, paint);
				paint.setColor(icons.get(position));
				canvas.drawRect((w/4)+(int)(2*this.density), (h/4)+(int)(2*this.density), w-w/4-(int)(2*this.density),h-h/4-(int)(2*this.density), paint);
				view.setImageBitmap(bmp);
				view.setColorFilter(Color.TRANSPARENT);
			} else {
				view.setImageResource(icons.get(position));
				// A tint of 0 leaves the image without a new colour filter.
				if((this.tints!=null)&&(this.tints.get(position)!=0)){
					view.setColorFilter(this.tints.get(position));
				}
			}
		}

		if(this.checkbox){
			FrameLayout frameCheckBox	=(FrameLayout) holder.findViewById(R.id.frameCheckBox);
			frameCheckBox.setVisibility(View.VISIBLE);
		}
		
		// With count on, row 0 titled "Red" shows "1. Red".
		if(this.count){
			title.setText(Integer.toString(position+1)+". "+this.titleText.get(position));
		} else {
			title.setText(this.titleText.get(position));
		}
		
		// A null subtitle list hides the subtitle; otherwise it needs an entry per row.
		if(subtitleText!=null){
			subtitle.setText(this.subtitleText.get(position));
		} else {
			subtitle.setVisibility(View.GONE);
		}
		
		// A null active list shows every row in the active colour.
		if(active!=null){
			if(!this.active.get(position)){
		    	title.setTextColor(colorInactive);
				subtitle.setTextColor(colorInactive);
		    } else {
		    	title.setTextColor(colorActive);
		    	subtitle.setTextColor(colorActive);
		    }
		} else {
			title.setTextColor(colorActive);
			subtitle.setTextColor(colorActive);
		}
		 
		if(this.divinerStyle!=DividerStyle.INVISIBLE){
			View diviner=holder.findViewById(R.id.diviner);
			// The last row gets a divider only when divinerAtEnd is set, and then always solid in
			// colorDivider whatever the style.
			if(position==this.titleText.size()-1){
				if(this.divinerAtEnd){
					diviner.setVisibility(View.VISIBLE);
					diviner.setBackgroundColor(this.colorDivider);
				} else {
					diviner.setVisibility(View.GONE);
				}
			} else {
				switch(this.divinerStyle){
				case GRADIENT:			diviner.setVisibility(View.VISIBLE);
										// The gradient runs from the divider colour with alpha
										// cleared, through the full colour, back to clear; for
										// 0xFF808080 the ends are 0x00808080.
										diviner.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0+(this.colorDivider&0x00FFFFFF), this.colorDivider, 0+(this.colorDivider&0x00FFFFFF)}));
										
										break;
				case INVISIBLE:			diviner.setVisibility(View.GONE);
										break;
				case SOLID:				diviner.setVisibility(View.VISIBLE);
										diviner.setBackgroundColor(this.colorDivider);
										break;
				}
			}
		}
		
		return holder;
	}
	// the height is not computed; always returns 0
	public float GetHeight(TextView tv, String text) {
		tv.getWidth();
	    tv.setMaxLines(1);
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

	    tv.getPaint().measureText(text); 
		tv.getLineHeight();

	    return 0;
	}
	/**
	 * Passes a null convertView so getView inflates each drop-down row fresh, then paints
	 * selectedItem in the selector colour and the rest in the background colour.
	 */
	@Override
	public View getDropDownView(int position, View convertView,
	        ViewGroup parent) {
	    View view = null;
	    	view = super.getDropDownView(position, null, parent);
    	if(position==selectedItem){
    		view.setBackgroundColor(colorCellSelector);
    	} else {
    		view.setBackgroundColor(colorBackground);
    	}
	    return view;
	}
	/**
	 * Receives icon taps through ButtonClicked and, in selection mode, cell taps through
	 * ListCellClicked, with holds true for a long press.
	 */
	public interface CustomListener{
		public void ButtonClicked(View view, int position);
		public void ListCellClicked(int position, boolean holds);
	}
	public enum Position{
		RIGHT,
		LEFT;
		/**
		 * Cached copy of values(), which allocates a new array on each call.
		 */
		public static final Position values[] = values();
	}
	public enum TextSize{
		SMALL,
		NORMAL,
		LARGE,
		XLARGE;
		public static final TextSize values[] = values();
	}
	public enum DividerStyle{
		SOLID,
		GRADIENT,
		INVISIBLE;
		public static final DividerStyle values[] = values();
	}
	/**
	 * Captures the row position at bind time and checks for a listener again at tap time.
	 */
	public class CustomOnClickListener implements View.OnClickListener{
		int index;
		public CustomOnClickListener(int index) {
			this.index=index;
		}
		@Override
		public void onClick(View view) {
			if(listener!=null)
				listener.ButtonClicked(view, index);
		}
		
	}

}
