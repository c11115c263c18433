/*
 * Wraps a RecyclerView and a FrameLayout header overlay, both inflated from one layout, and picks
 * a layout manager from the layoutType attribute or from setLayoutType. List, CheckList and
 * HeaderList share a linear manager. Grid uses a fixed column count, and GridAutofit uses a column
 * width that onMeasure rebuilds when the width changes. In HeaderList mode, scroll and child
 * attach events call onScrollHeaderCheck and checkHeader, which read the adapter's header flags,
 * pin the header above the first fully visible row with setHeader, and slide it up as the next
 * header arrives. setAdapter needs the views that onFinishInflate looks up.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class RecyclerCardListView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
    private  RecyclerView recyclerView;
    private FrameLayout headerView;
    /**
     * Kept so the previous listener can be removed before a new one is added when the layout
     * changes.
     */
    RecyclerView.OnScrollListener onScrollListener;
    RecyclerView.OnChildAttachStateChangeListener onAttachListener;
    /**
     * The header view now shown inside headerView; it stays null until setHeader runs.
     */
    RecyclerHeaderList headerNew;
    /**
     * Column count for Grid or column width for GridAutofit, read from the attributes; 0 or less
     * picks a default.
     */
    int gridWidth = 0;
    public enum LayoutType {List, HeaderList, Grid, GridAutofit, CheckList};
    LayoutType layoutType = LayoutType.List;

    /**
     * True only while a CustomLinearLayoutManager is set; checkHeader tests it before casting the
     * manager.
     */
    boolean isCustomLinearLayout = false;
    RVAdapter adapter;

    int visibleCell = -1;
    /**
     * Adapter position of the header now pinned in headerView; setHeader updates it.
     */
    int currentHeader = 1;
    /**
     * Milliseconds left for refreshScroll's repeated checks: it starts at 300 and each run takes
     * 10, so about 30 re-checks follow one trigger.
     */
    int counter = 0;

    /**
     * Cleared by onMeasure when the measured width changes, so a GridAutofit manager is rebuilt
     * for the new width; setGridAutoLayout sets it again.
     */
    public boolean layoutSet = true;
    private int oldWidth = 0;

    /**
     * No attributes are read here, so layoutType stays List and gridWidth stays 0. Nothing
     * inflates this view, so onFinishInflate is called here.
     */
    public RecyclerCardListView(Context context) {
        super(context);
        initializeViews(context);
        onFinishInflate();
    }

    public RecyclerCardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerCardListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * A missing layoutType attribute leaves List, and an unknown name falls back to List. Only
     * Grid and GridAutofit read a second attribute into gridWidth, as a column count or a column
     * width.
     */
    private void init(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRecyclerView, 0, 0);
        String layoutName = a.getString(R.styleable.CustomRecyclerView_layoutType);

        if (layoutName != null)
        {
            switch (layoutName)
            {
                case "List":
                    layoutType = LayoutType.List;
                    break;
                case "HeaderList":
                    layoutType = LayoutType.HeaderList;
                    break;
                case "Grid":
                    layoutType = LayoutType.Grid;
                    gridWidth = a.getInteger(R.styleable.CustomRecyclerView_gridCount,0);
                    break;
                case "GridAutofit":
                    layoutType = LayoutType.GridAutofit;
                    gridWidth = a.getInteger(R.styleable.CustomRecyclerView_gridWidth,0);
                    break;
                case "CheckList":
                    layoutType = LayoutType.CheckList;
                    break;
                default:
                    layoutType = LayoutType.List;
                    break;
            }
        }
        a.recycle();
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recyclercardlistview, this);
    }

    /**
     * The views must be found before any layout setup, because every set*Layout method uses
     * recyclerView.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = (FrameLayout)findViewById(R.id.headerView);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        switch (layoutType)
        {
            case List:
            case CheckList:
            case HeaderList:
                setLinearLayout();
                break;
            case Grid:
                setGridLayout();
                break;
            case GridAutofit:
                setGridAutoLayout();
                break;
            default:
                break;
        }

        layoutSet = true;
    }

    /**
     * Repeats the choice made in onFinishInflate, so it works only after the views exist; each
     * set*Layout method drops the previous scroll listener before adding its own.
     */
    public void setLayoutType(LayoutType layoutType)
    {
        this.layoutType = layoutType;
        switch (layoutType)
        {
            case List:
            case CheckList:
            case HeaderList:
                setLinearLayout();
                break;
            case Grid:
                setGridLayout();
                break;
            case GridAutofit:
                setGridAutoLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Sets only the bottom padding; the other three sides become 0.
     */
    public void setFooter(int size)
    {
        recyclerView.setPadding(0, 0, 0, size);
    }

    /**
     * Shared by List, CheckList and HeaderList. Setting isCustomLinearLayout lets checkHeader cast
     * the layout manager. Only HeaderList gets the attach and scroll listeners, and any earlier
     * instances are removed first so repeat calls do not stack them. A grid's scroll listener is
     * removed in every list mode.
     */
    private void setLinearLayout()
    {

        CustomLinearLayoutManager llm = new CustomLinearLayoutManager(getContext());
        isCustomLinearLayout = true;
        recyclerView.setLayoutManager(llm);

        recyclerView.setHasFixedSize(true);
        if (onScrollListener != null) recyclerView.removeOnScrollListener(onScrollListener);

        if (layoutType == LayoutType.HeaderList)
        {
            if (onAttachListener != null) recyclerView.removeOnChildAttachStateChangeListener(onAttachListener);

            onAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    checkHeader();
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    checkHeader();
                }
            };

            recyclerView.addOnChildAttachStateChangeListener(onAttachListener);


            if (onScrollListener != null) recyclerView.removeOnScrollListener(onScrollListener);

            onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    onScrollHeaderCheck();
                }
            };

            recyclerView.addOnScrollListener(onScrollListener);
        }
    }

    /**
     * Keeps the pinned header in step with the first fully visible row and pushes it up as the
     * next header reaches it; it is called on every scroll and by the refreshScroll chain.
     */
    private void onScrollHeaderCheck()
    {
        if (layoutType != LayoutType.HeaderList) return;

        int firstCompletelyVisibleItemPosition = ((CustomLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

        if (adapter.headerListAdapter.headers == null) return;

        // No item is fully visible (e.g. a cell taller than the view)
        if (firstCompletelyVisibleItemPosition < 0) return;

        // Scrolling down: the row just above is a header that is not pinned yet. Example: headers
        // at 0 and 5, with 6 first fully visible and 0 pinned, gives setHeader(5).
        if (firstCompletelyVisibleItemPosition > 0)
            if (adapter.headerListAdapter.headers.get(firstCompletelyVisibleItemPosition - 1) && currentHeader != firstCompletelyVisibleItemPosition - 1)
                setHeader(firstCompletelyVisibleItemPosition - 1);

        // Scrolling up: the pinned header is itself fully visible again, so the nearest header
        // above it is pinned instead. Example: 5 pinned and 5 first visible gives setHeader(0).
        if (adapter.headerListAdapter.headers.get(firstCompletelyVisibleItemPosition) && currentHeader == firstCompletelyVisibleItemPosition)
            for (int i = firstCompletelyVisibleItemPosition - 1; i>=0; i--)
                if (adapter.headerListAdapter.headers.get(i)) {
                    if (i!=currentHeader) setHeader(i);
                    break;
                }

        // A header row at the top pushes the pinned copy up so that its bottom meets that row.
        // Example: row at y 40 and a header 60 px tall put the copy at -20. Otherwise the copy
        // sits at 0.
        if (adapter.headerListAdapter.headers.get(firstCompletelyVisibleItemPosition))
        {
            RecyclerView.ViewHolder v = recyclerView.findViewHolderForAdapterPosition(firstCompletelyVisibleItemPosition);

            // The row may not be bound yet, so the header keeps its current offset.
            if(v == null) return;

            float y = v.itemView.getY() - headerView.getHeight();
            headerView.setY((int)y);
        }
        else
            headerView.setY(0);
    }

    /**
     * Runs on each child attach or detach, and catches header changes that scroll callbacks miss,
     * such as after a data change.
     */
    private void checkHeader()
    {
        if (layoutType != LayoutType.HeaderList) return;
        if (!isCustomLinearLayout) return;

        // If the manager was replaced, the flag is cleared, so later calls stop at the flag test
        // before any cast.
        if (!(recyclerView.getLayoutManager() instanceof  CustomLinearLayoutManager))
        {
            Log.d("Error", "Error");
            isCustomLinearLayout = false;
            return;
        }

        int firstCompletelyVisibleItemPosition = ((CustomLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

        if (adapter == null) return;
        if (adapter.headerListAdapter == null) return;
        if (adapter.headerListAdapter.headers == null) return;
        // A position of -1, meaning no row is fully visible, passes this test, but the loop below
        // then starts at -2 and does nothing.
        if (adapter.headerListAdapter.headers.size() <= firstCompletelyVisibleItemPosition) return;

        // Walks up to the nearest header above the first fully visible row. Example: headers at 0
        // and 5 with 8 first visible checks 7, 6 and 5, then pins 5 and starts the repeated
        // checks.
        for (int i = firstCompletelyVisibleItemPosition - 1; i>=0; i--)
        {
            if (adapter.headerListAdapter.headers.get(i))
            {
                if (i == currentHeader) return;
                setHeader(i);
                triggerMultiOnScrollListener();
                return;
            }
        }
    }

    /**
     * Checks once now, then starts the delayed chain. counter is set after posting, and the first
     * run is at least 10 ms later, so that run sees 300.
     */
    public void triggerMultiOnScrollListener()
    {
        onScrollHeaderCheck();
        refreshScroll();
        counter = 300;
    }


    // Re-checks the header position every 10 ms until the counter runs out
    private void refreshScroll()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable()
        {
            public void run()
            {
                // Each run schedules the next one before checking, and the chain stops at the
                // first run that finds counter at 0 or below.
                if (counter > 0)
                {
                    counter -= 10;
                    refreshScroll();
                    onScrollHeaderCheck();
                }

            }
        };

        mainHandler.postDelayed(myRunnable, 10);
    }



    /**
     * Builds a new RecyclerHeaderList for the position from the adapter's per-item lists, which
     * must all hold that index, and replaces the old one. The offset is reset to 0 so that a later
     * scroll check can move it again.
     */
    private void setHeader(int position)
    {
        if (layoutType != LayoutType.HeaderList) return;
        if (adapter == null) return;
        if (adapter.headerListAdapter == null) return;

        headerView.removeAllViews();
        headerNew = new RecyclerHeaderList(getContext());
        currentHeader = position;
        headerNew.setContent(
                position, adapter.headerListAdapter.contentOrientation.get(position),
                adapter.headerListAdapter.titles.get(position),
                adapter.headerListAdapter.buttons.get(position),
                adapter.headerListAdapter.buttonIcons.get(position),
                adapter.headerListAdapter.icons.get(position),
                adapter.headerListAdapter.headers.get(position),
                false,
                adapter.headerListAdapter.clickable
                );

        headerNew.setStyle(
                adapter.headerListAdapter.highlightColor,
                adapter.headerListAdapter.backgroundColor,
                adapter.headerListAdapter.headerColor,
                adapter.headerListAdapter.normalTextColor,
                adapter.headerListAdapter.headerTextColor
        );


        headerNew.setListener(adapter.headerListAdapter.clickType.get(position), new RecyclerHeaderList.ClickListener()
        {
            @Override
            public void onClick(View v, int position, int iconPosition)
            {
                // Header clicks go to the listener set with setOnHeaderClickListener, with the
                // position and icon index the header reports.
                if (listener != null) listener.onClick(position, iconPosition);
            }
        });

        headerNew.notifyDataChanged();
        headerView.addView(headerNew);
        headerView.setY(0);
    }

    /**
     * Needs headerNew, so setHeader must have run first; the text is lost when the next setHeader
     * builds a new header.
     */
    public void setButtonText(String text)
    {
        headerNew.buttonAction.setText(text);
    }

    /**
     * A count of 0 or less gives one column. Both list listeners are dropped, and the new scroll
     * listener turns item animation off on downward scrolls.
     */
    private void setGridLayout()
    {
        GridLayoutManager llm;
        if (gridWidth <= 0) {llm = new GridLayoutManager(getContext(), 1);}
        else llm = new GridLayoutManager(getContext(), gridWidth);

        // Clearing the flag makes checkHeader return before it casts the grid manager.
        isCustomLinearLayout = false;


        recyclerView.setLayoutManager(llm);

        if (onScrollListener != null) recyclerView.removeOnScrollListener(onScrollListener);
        if (onAttachListener != null) recyclerView.removeOnChildAttachStateChangeListener(onAttachListener);

        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(onScrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) DisableAnimation();
            }
        });
    }

    /**
     * Column width comes from gridWidth, or from the cardWidth dimension in pixels when gridWidth
     * is 0 or less. Setting layoutSet here stops onMeasure from rebuilding until the width changes
     * again.
     */
    private void setGridAutoLayout()
    {
        layoutSet = true;
        GridAutofitLayoutManager llm;
        if (gridWidth <= 0) llm = new GridAutofitLayoutManager(getContext(), (int)getResources().getDimension(R.dimen.cardWidth));
        else llm = new GridAutofitLayoutManager(getContext(), gridWidth);

        isCustomLinearLayout = false;
        recyclerView.setLayoutManager(llm);


        recyclerView.setHasFixedSize(true);
        if (onScrollListener != null) recyclerView.removeOnScrollListener(onScrollListener);
        if (onAttachListener != null) recyclerView.removeOnChildAttachStateChangeListener(onAttachListener);

        recyclerView.addOnScrollListener(onScrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) DisableAnimation();
            }
        });
    }

    /**
     * Needs a non-null adapter. Setting the same adapter again makes the RecyclerView rebind its
     * rows with animation off, and the GetAnimation test keeps this from repeating while animation
     * stays off.
     */
    public void DisableAnimation()
    {
        if (adapter.GetAnimation())
        {
            adapter.SetAnimation(false);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Example: a width change from 720 to 1280 px clears layoutSet, so in GridAutofit mode a new
     * manager is built before the children are measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width != oldWidth)
        {
            layoutSet = false;
            oldWidth = width;
        }

        if (!layoutSet && layoutType == LayoutType.GridAutofit) setGridAutoLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    interface OnHeaderClickListener
    {
        void onClick(int position, int iconPosition);
    }

    private OnHeaderClickListener listener;

    public void setOnHeaderClickListener(OnHeaderClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * setOnClickListener and setOnLongClickListener store the listener here instead of passing it
     * to View, so this view does not become clickable itself. onClick and onLongClick forward
     * events from any view that this object listens to.
     */
    private OnClickListener mOnClickListener;
    private OnLongClickListener mOnLongClickListener;

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        mOnClickListener = l;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener mOnLongClickListener)
    {
        this.mOnLongClickListener = mOnLongClickListener;
    }

    @Override
    public void onClick(View v)
    {
        fireOnClickListener(v);
    }

    /**
     * Returns false, so the long click is reported as not consumed.
     */
    @Override
    public boolean onLongClick(View v)
    {
        fireOnLongClickListener(v);
        return false;
    }

    private void fireOnClickListener(View v)
    {
        if (null != this.mOnClickListener) this.mOnClickListener.onClick(v);
    }

    private void fireOnLongClickListener(View v)
    {
        if (null != this.mOnLongClickListener) this.mOnLongClickListener.onLongClick(v);
    }

    public RVAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * Clears the old pinned header first. With a non-null adapter it pins position 0, which takes
     * effect only in HeaderList mode, and then the header lists must hold at least one item.
     */
    public void setAdapter(RVAdapter adapter)
    {
        this.adapter = adapter;
        headerView.removeAllViews();
        recyclerView.setAdapter(this.adapter);
        if (adapter != null) setHeader(0);
    }

    /**
     * Reports the insert at size - 1, the last position.
     */
    public void addHeaderListItem(String title, String button, int buttonIcon, int clickType, int icon, HeaderListAdapter.ContentOrientation orientation, boolean header, int spotIndex)
    {
        getAdapter().headerListAdapter.addItem(title, button, buttonIcon, clickType, icon, orientation, header, spotIndex);
        getAdapter().notifyItemInserted(getAdapter().headerListAdapter.size - 1);
    }

    /**
     * Rows after the new one are marked changed so that they rebind with their shifted positions.
     */
    public void addHeaderListItemAt(int position, String title, String button, int buttonIcon, int clickType, int icon, HeaderListAdapter.ContentOrientation orientation, boolean header, int spotIndex)
    {
        getAdapter().headerListAdapter.addItemAt(position, title, button, buttonIcon, clickType, icon, orientation, header, spotIndex);
        getAdapter().notifyItemInserted(position);
        getAdapter().notifyItemRangeChanged(position + 1, getAdapter().headerListAdapter.size);
    }

    /**
     * Rows from the removed position on are marked changed so that they rebind with their new
     * positions.
     */
    public void removeHeaderListItem(int position)
    {
        getAdapter().headerListAdapter.removeItem(position);
        getAdapter().notifyItemRemoved(position);
        getAdapter().notifyItemRangeChanged(position, getAdapter().headerListAdapter.size);
    }
}
