/*
 * A RecyclerView adapter that shows one of six row styles, fixed per instance by the constructor
 * through cardType, and reads every row from the single data object that constructor received.
 * onCreateViewHolder inflates the layout for cardType and wraps it in a SpotsViewHolder, which
 * builds the matching row helper over that view. onBindViewHolder copies the row's content and
 * style from the data object into the helper, installs a listener that forwards clicks to the
 * caller's CustomItemClickListener, then calls the helper's notifyDataChanged to apply it all.
 * selectedItem is the shared selection state: SelectCell moves it and rebinds the two affected
 * rows, and each bind compares it to the row's position to decide the highlight.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.SpotsViewHolder> {

    /**
     * -1 means no row is selected; positions start at 0, so no row is highlighted until SelectCell
     * runs.
     */
    private int selectedItem = -1;
    Context context;
    CustomItemClickListener listener;
    CardType cardType;
    ButtonListAdapter buttonListAdapter;
    SimpleListAdapter simpleListAdapter;
    HeaderListAdapter headerListAdapter;
    DrawerListAdapter drawerListAdapter;
    CheckListAdapter checkListAdapter;
    /**
     * Set true by the ButtonList and the cardType-taking constructors and left false by the
     * others; it is only read and written through GetAnimation and SetAnimation, not by binding.
     */
    boolean animate;

    /**
     * Each constructor fixes cardType and fills only its own data field, leaving the other four
     * null, so binding and counting must read only the field that matches cardType.
     */
    RVAdapter(Context context, ButtonListAdapter buttonListAdapter, CustomItemClickListener listener) {
        this.context = context;
        this.cardType = CardType.ButtonList;
        this.animate = true;
        this.listener = listener;
        this.buttonListAdapter = buttonListAdapter;
    }

    RVAdapter(Context context, CheckListAdapter checkListAdapter, CustomItemClickListener listener) {
        this.context = context;
        this.cardType = CardType.CheckList;
        this.listener = listener;
        this.checkListAdapter = checkListAdapter;
    }

    RVAdapter(Context context, DrawerListAdapter drawerListAdapter, CustomItemClickListener listener) {
        this.cardType = CardType.DrawerList;
        this.context = context;
        this.listener = listener;
        this.drawerListAdapter = drawerListAdapter;
    }

    RVAdapter(Context context, HeaderListAdapter headerListAdapter, CustomItemClickListener listener) {
        this.context = context;
        this.cardType = CardType.HeaderList;
        this.listener = listener;
        this.headerListAdapter = headerListAdapter;
    }

    /**
     * Tile and List rows can only be built through this constructor, because both read
     * simpleListAdapter, which every other constructor leaves null.
     */
    RVAdapter(CardType cardType, Context context, SimpleListAdapter simpleListAdapter, CustomItemClickListener listener) {
        this.context = context;
        this.cardType = cardType;
        this.animate = true;
        this.listener = listener;
        this.simpleListAdapter = simpleListAdapter;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * notifyItemChanged only schedules a rebind, which runs after selectedItem has been updated.
     * Example: with row 2 selected, SelectCell(5) rebinds rows 2 and 5; row 2 then sees 2 != 5 and
     * drops its highlight, while row 5 gains it.
     */
    public void SelectCell(int position) {
        notifyItemChanged(selectedItem);
        notifyItemChanged(position);
        selectedItem = position;
    }

    /**
     * Selects, for a whole adapter, the layout that onCreateViewHolder inflates, the helper that
     * SpotsViewHolder builds, and the data object that binding and counting read.
     */
    enum CardType {
        Tile,
        List,
        HeaderList,
        CheckList,
        ButtonList,
        DrawerList
    }

    /**
     * Exactly one helper field is set, the one matching the type given at construction; the rest
     * stay null, so onBindViewHolder may touch only the field for the adapter's cardType.
     */
    public static class SpotsViewHolder extends RecyclerView.ViewHolder {

        RecyclerTileList tileListItem;
        RecyclerSimpleList simpleListItem;
        RecyclerHeaderList headerListItem;
        RecyclerCheckList checkListItem;
        RecyclerButtonList buttonListItem;
        RecyclerDrawerList drawerListItem;

        /**
         * Each helper is created with the context and then repointed at the inflated itemView
         * through initFromRecycler, so later setContent and notifyDataChanged calls style the
         * RecyclerView's own row.
         */
        SpotsViewHolder(Context context, View itemView, CardType type) {
            super(itemView);
            switch (type) {
                case Tile:
                    this.tileListItem = new RecyclerTileList(context);
                    this.tileListItem.initFromRecycler(itemView);
                    break;
                case List:
                    this.simpleListItem = new RecyclerSimpleList(context);
                    this.simpleListItem.initFromRecycler(itemView);
                    break;
                case HeaderList:
                    this.headerListItem = new RecyclerHeaderList(context);
                    this.headerListItem.initFromRecycler(itemView);
                    break;
                case CheckList:
                    this.checkListItem = new RecyclerCheckList(context);
                    this.checkListItem.initFromRecycler(itemView);
                    break;
                case ButtonList:
                    this.buttonListItem = new RecyclerButtonList(context);
                    this.buttonListItem.initFromRecycler(itemView);
                    break;
                case DrawerList:
                    this.drawerListItem = new RecyclerDrawerList(context);
                    this.drawerListItem.initFromRecycler(itemView);
                    break;
            }
        }
    }

    @Override
    public SpotsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        switch (cardType) {
            case Tile:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_tile, viewGroup, false);
                break;
            case List:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_list, viewGroup, false);
                break;
            case HeaderList:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_header_list, viewGroup, false);
                break;
            case CheckList:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_check_list, viewGroup, false);
                break;
            case ButtonList:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_button_list, viewGroup, false);
                break;
            case DrawerList:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_drawer_list, viewGroup, false);
                break;
            default:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_tile, viewGroup, false);
        }
        return new SpotsViewHolder(context, v, cardType);
    }

    @Override
    public void onBindViewHolder(SpotsViewHolder holder, final int i) {
        switch (cardType) {
            case Tile:
                boolean selectedTile = (selectedItem == i);
                holder.tileListItem.setContent(i, simpleListAdapter.titles.get(i), simpleListAdapter.icons.get(i), selectedTile, simpleListAdapter.animates.get(i));
                holder.tileListItem.setStyle(
                        simpleListAdapter.highlightColor,
                        simpleListAdapter.backgroundColor,
                        simpleListAdapter.textColor,
                        simpleListAdapter.textColorSelected);
                holder.tileListItem.setListener(new RecyclerTileList.ClickListener() {
                    @Override
                    public void onClick(View v, int position, int type) {
                        listener.onItemClick(v, position, type);
                    }
                });
                // Nothing is shown until notifyDataChanged runs, because setContent and setStyle
                // only store values in the helper.
                holder.tileListItem.notifyDataChanged(context);
                break;
            case List:
                boolean selectedList = (selectedItem == i);
                holder.simpleListItem.setContent(i, simpleListAdapter.titles.get(i), simpleListAdapter.icons.get(i), selectedList, simpleListAdapter.animates.get(i));
                holder.simpleListItem.setStyle(
                        simpleListAdapter.highlightColor,
                        simpleListAdapter.backgroundColor,
                        simpleListAdapter.textColor,
                        simpleListAdapter.textColorSelected);
                holder.simpleListItem.setListener(new RecyclerSimpleList.ClickListener() {
                    @Override
                    public void onClick(View v, int position, int type) {
                        listener.onItemClick(v, position, type);
                    }

                    @Override
                    public void animateEnd(int position) {
                        // Clearing the stored flag stops the row from replaying its open animation
                        // when it scrolls back into view and is bound again.
                        simpleListAdapter.animates.set(position, false);
                    }
                });
                holder.simpleListItem.notifyDataChanged(context);
                break;
            case HeaderList:
                boolean selectedHeader = (selectedItem == i);
                // Header rows take their clickability from the shared clickable value, while the
                // click type handed to setListener below comes per row from clickType.
                holder.headerListItem.setContent(i, headerListAdapter.contentOrientation.get(i), headerListAdapter.titles.get(i), headerListAdapter.buttons.get(i), headerListAdapter.buttonIcons.get(i), headerListAdapter.icons.get(i), headerListAdapter.headers.get(i), selectedHeader, headerListAdapter.clickable);
                holder.headerListItem.setStyle(headerListAdapter.highlightColor, headerListAdapter.backgroundColor, headerListAdapter.headerColor, headerListAdapter.normalTextColor, headerListAdapter.headerTextColor);
                holder.headerListItem.setListener(headerListAdapter.clickType.get(i), new RecyclerHeaderList.ClickListener() {
                    @Override
                    public void onClick(View v, int position, int type) {
                        listener.onItemClick(v, position, type);
                    }
                });
                holder.headerListItem.notifyDataChanged();
                break;
            case CheckList:
                // Check rows carry no selection highlight; they show an inactive state and a
                // checked state instead.
                holder.checkListItem.setContent(i, checkListAdapter.titles.get(i), checkListAdapter.inactives.get(i), checkListAdapter.checked.get(i));
                holder.checkListItem.setStyle(checkListAdapter.highlightColor, checkListAdapter.backgroundColor, checkListAdapter.textColor, checkListAdapter.textColorInactive);
                holder.checkListItem.setListener(new RecyclerCheckList.ClickListener() {
                    @Override
                    public void onClick(View v, int position, int type) {
                        listener.onItemClick(v, position, type);
                    }

                    @Override
                    public void onCheck(View view, int position, boolean checked) {
                        // Writing the new state back into checked means a recycled view bound
                        // later to this position shows the current state, not the one from the
                        // original data.
                        checkListAdapter.checked.set(position, checked);
                    }
                });
                holder.checkListItem.notifyDataChanged();
                break;
            case ButtonList:
                boolean selectedButtonList = (selectedItem == i);
                holder.buttonListItem.setContent(i, buttonListAdapter.titles.get(i), buttonListAdapter.buttons1.get(i), buttonListAdapter.buttons2.get(i), selectedButtonList, buttonListAdapter.animates.get(i));
                holder.buttonListItem.setStyle(
                        buttonListAdapter.highlightColor,
                        buttonListAdapter.backgroundColor,
                        buttonListAdapter.textColor,
                        buttonListAdapter.textColorSelected);
                holder.buttonListItem.setListener(new RecyclerButtonList.ClickListener() {
                    @Override
                    public void onClick(View v, int position, int type) {
                        listener.onItemClick(v, position, type);
                    }

                    @Override
                    public void animateEnd(int position) {
                        buttonListAdapter.animates.set(position, false);
                    }
                });
                holder.buttonListItem.notifyDataChanged(context);
                break;
            case DrawerList:
                // A disabled item is never drawn as selected, even when selectedItem equals its
                // index.
                boolean selectedMenuList = (selectedItem == i && drawerListAdapter.items.get(i).enabled);
                boolean diviner = drawerListAdapter.diviner;
                holder.drawerListItem.setContent(
                        i,
                        drawerListAdapter.items.get(i).title,
                        drawerListAdapter.items.get(i).subtitle,
                        drawerListAdapter.items.get(i).enabled,
                        selectedMenuList);
                holder.drawerListItem.setStyle(
                        drawerListAdapter.highlightColor,
                        drawerListAdapter.backgroundColor,
                        drawerListAdapter.textColor,
                        drawerListAdapter.textColorInactive,
                        diviner,
                        drawerListAdapter.selectionColor,
                        drawerListAdapter.buttonIcon,
                        drawerListAdapter.buttonIconColor);
                holder.drawerListItem.setListener(new RecyclerDrawerList.ClickListener() {
                    @Override
                    public void onClick(View v, int position, int type) {
                        // The enabled check uses i, the position captured at bind time. Type 0
                        // moves the selection to this row and then forwards; types 1 and 2 forward
                        // without changing the selection; any other type, and any click on a
                        // disabled item, is dropped.
                        if (drawerListAdapter.items.get(i).enabled) {
                            switch (type) {
                                case 1:
                                case 2:
                                    if (listener != null) {
                                        listener.onItemClick(v, position, type);
                                    }
                                    break;
                                case 0:
                                    SelectCell(position);
                                    if (listener != null) {
                                        listener.onItemClick(v, position, type);
                                    }
                                    break;
                            }
                        }
                    }
                });
                holder.drawerListItem.notifyDataChanged(context);
                break;
        }
    }

    /**
     * Returns only the stored flag; the row animations are driven by each data object's per-row
     * animates list instead.
     */
    public boolean GetAnimation() {
        return animate;
    }

    public void SetAnimation(boolean animate) {
        this.animate = animate;
    }

    @Override
    public int getItemCount() {
        switch (cardType) {
            case Tile:
                return simpleListAdapter.size;
            case List:
                return simpleListAdapter.size;
            case HeaderList:
                return headerListAdapter.size;
            case CheckList:
                return checkListAdapter.size;
            case ButtonList:
                return buttonListAdapter.size;
            case DrawerList:
                return drawerListAdapter.items.size();
        }
        return 0;
    }
}
