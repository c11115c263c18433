/*
 * Turns a display's spot list into cards and keeps the user's choices across reloads. SetCards
 * builds the cards from a Configuration. compare merges a newly built composition into this one,
 * either entirely or not at all. findSpotPosition, ChangeSelectedOption and SelectCards move each
 * card's selected option, and addSpot and removeSpot edit options in place. removeSpot does not
 * adjust selections, so SelectCards should follow it to bring them back into range.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A display's cards: one SpotGroup per spot name, each holding the device spots of that name as
 * options. An empty cards list means the display has no composition information.
 */
public class CrossComposition {
    /**
     * Composition version as in the spot name "OFF_<version>_<LANG>"; 105 is shown as 1.05.
     */
    int version;
    /**
     * Unknown until an OFF spot supplies a language.
     */
    Localization.language lang;
    /**
     * Index of the card now shown on the display.
     */
    int position;

    ArrayList<SpotGroup> cards;

    CrossComposition() {
        version = 0;
        lang = Localization.language.Unknown;
        position = 0;
        cards = new ArrayList<>();
    }

    /**
     * Rebuilds the cards from the first spotCount spots of config. Spots are grouped by the name
     * part before the first underscore, or the whole name, in order of first appearance; for
     * example "open_D" and "open_T" are two options of the card "open". A card is editable when
     * it offers a choice. The "custom" card is always present, editable and rewritable, and its
     * options are ordered by the slot number n of "custom_<n>_<name>", so an option index is a
     * custom slot index. Version and language come from the first "OFF_<version>_<LANG>" spot.
     */
    public void SetCards(Configuration config) {
        // Everything is reset first, so repeated calls do not pile up cards.
        cards = new ArrayList<>();
        version = 0;
        lang = Localization.language.Unknown;
        boolean offFound = false;
        // Stops at the shorter of spotCount and the list, so a short list ends the loop early
        // instead of throwing.
        for(int i = 0; i < config.spotCount && i < config.spotData.size(); i++) {
            String name = config.spotData.get(i).spotName;
            String key = name.indexOf("_") >= 0 ? name.substring(0, name.indexOf("_")) : name;
            // Only an OFF name with a second underscore counts. "OFF_x" does not set offFound, so
            // a later OFF spot can still supply the version.
            if(key.equals("OFF") && !offFound) {
                String rest = name.substring(name.indexOf("_") + 1);
                if(rest.indexOf("_") >= 0) {
                    offFound = true;
                    try {
                        version = Integer.parseInt(rest.substring(0, rest.indexOf("_")));
                    } catch (NumberFormatException e) {
                        // A non-numeric version gives 0, but the language is still read and
                        // offFound stays set.
                        version = 0;
                    }
                    lang = Localization.GetSpotLang(rest.substring(rest.indexOf("_") + 1));
                }
            }
            SpotGroup card = FindCard(key);
            if(card == null) {
                boolean custom = key.equals("custom");
                // Only the custom card starts editable and rewritable; the others may become
                // editable in the loop below.
                card = new SpotGroup(key, Globals.GetIcon(key), custom, custom);
                cards.add(card);
            }
            // Options keep their configuration order.
            card.options.add(new Spot(name, config.spotData.get(i).spotNumber));
        }
        SpotGroup custom = FindCard("custom");
        if(custom == null) {
            // A missing custom card is appended after all the others.
            cards.add(new SpotGroup("custom", Globals.GetIcon("custom"), true, true));
        }
        else {
            // Collections.sort is stable, so options with equal slot numbers keep their
            // configuration order.
            Collections.sort(custom.options, new Comparator<Spot>() {
                @Override
                public int compare(Spot a, Spot b) {
                    return Integer.compare(GetCustomNumber(a.title), GetCustomNumber(b.title));
                }
            });
        }
        for(int i = 0; i < cards.size(); i++) {
            if(cards.get(i).options.size() > 1) {
                cards.get(i).editable = true;
            }
        }
    }

    /**
     * The slot number n of "custom_<n>_<name>", or Integer.MAX_VALUE when there is none, so such
     * spots sort last.
     */
    private static int GetCustomNumber(String title) {
        int start = title.indexOf("_") + 1;
        int end = title.indexOf("_", start);
        try {
            // "custom_3_a" has start 7 and end 8 and parses to 3. "custom_3" has no second
            // underscore, so it also sorts last.
            return Integer.parseInt(title.substring(start, end < 0 ? start : end));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * True when both hold the same composition, in which case this object keeps the user's
     * selections and takes the other's spot numbers and any options the other has in addition.
     * False when a card or option title differs, or a card here has more options than the other;
     * this object is then left unchanged.
     */
    public boolean compare(CrossComposition cComp) {
        // The first pass only checks, so a mismatch returns before anything is merged.
        if(cards.size() != cComp.cards.size()) {
            return false;
        }
        for(int i = 0; i < cards.size(); i++) {
            SpotGroup card = cards.get(i);
            SpotGroup other = cComp.cards.get(i);
            if(!card.title.equals(other.title) || card.options.size() > other.options.size()) {
                return false;
            }
            for(int j = 0; j < card.options.size(); j++) {
                // Option titles are compared by index, so the same options in a different order
                // count as a different composition.
                if(!card.options.get(j).title.equals(other.options.get(j).title)) {
                    return false;
                }
            }
        }
        for(int i = 0; i < cards.size(); i++) {
            cards.get(i).compare(cComp.cards.get(i));
            cards.get(i).updateSpotNumbers(cComp.cards.get(i));
        }
        // Version and language come from the other composition, while position stays as it is
        // here.
        version = cComp.version;
        lang = cComp.lang;
        return true;
    }

    public SpotGroup GetCard(int card) {
        // Unlike isButtonEditable, this does no range check, so a bad index makes ArrayList.get
        // throw.
        return cards.get(card);
    }

    /**
     * The first card with this title, or null.
     */
    private SpotGroup FindCard(String title) {
        for(int i = 0; i < cards.size(); i++) {
            if(cards.get(i).title.equals(title)) {
                return cards.get(i);
            }
        }
        return null;
    }

    public String GetOptionTitle(int card, int option) {
        return cards.get(card).options.get(option).GetTitle();
    }

    public String GetCompVersion() {
        return Localization.GetCompVersion(version);
    }

    public String GetCompLang() {
        return Localization.GetSpotLangString(lang);
    }

    /**
     * Version and language, for example "1.05 english".
     */
    public String GetCompositionFullName() {
        return GetCompVersion() + " " + GetCompLang();
    }

    /**
     * Index of the card holding the option with this device spot number, or -1. That option
     * becomes the card's selected one.
     */
    public int findSpotPosition(int id) {
        for(int i = 0; i < cards.size(); i++) {
            for(int j = 0; j < cards.get(i).options.size(); j++) {
                // The first match wins and is also selected, as a side effect of the lookup.
                if(cards.get(i).options.get(j).spotNumber == id) {
                    cards.get(i).SelectOption(j);
                    return i;
                }
            }
        }
        return -1;
    }

    public void ChangeSelectedOption(int card, int option) {
        cards.get(card).SelectOption(option);
    }

    /**
     * Number of options in the "custom" card, 0 when there is none.
     */
    public int getCustomCount() {
        SpotGroup custom = FindCard("custom");
        return custom == null ? 0 : custom.options.size();
    }

    public boolean isButtonEditable(int card) {
        // An out-of-range index gives false instead of throwing.
        return card >= 0 && card < cards.size() && cards.get(card).editable;
    }

    /**
     * Puts the spot into the "custom" card at the custom slot index, or at the end when the card
     * has fewer options. The card is created when missing.
     */
    public void addSpot(int customIndex, Spot spot) {
        SpotGroup custom = FindCard("custom");
        if(custom == null) {
            custom = new SpotGroup("custom", Globals.GetIcon("custom"), true, true);
            cards.add(custom);
        }
        // Indexes past the end are clamped, but a negative index makes ArrayList.add throw. The
        // options are not re-sorted.
        custom.options.add(Math.min(customIndex, custom.options.size()), spot);
    }

    /**
     * Removes the option with this device spot number. The card stays, even when left empty.
     */
    public void removeSpot(int spotNumber) {
        for(int i = 0; i < cards.size(); i++) {
            for(int j = 0; j < cards.get(i).options.size(); j++) {
                if(cards.get(i).options.get(j).spotNumber == spotNumber) {
                    // Only the first match is removed, and the card's selected position is left
                    // unchanged.
                    cards.get(i).options.remove(j);
                    return;
                }
            }
        }
    }

    /**
     * Brings each card's selected option back into range, the first option when it is not.
     */
    public void SelectCards() {
        for(int i = 0; i < cards.size(); i++) {
            if(cards.get(i).position >= cards.get(i).options.size()) {
                cards.get(i).SelectOption(0);
            }
        }
    }
}
