/*
 * Keeps tutorial page content in four parallel lists that share an index, one entry per page;
 * addFragment appends to all four at once to keep them aligned. Getters given an index outside the
 * list return null text, image 0 and false.
 */
package pl.belrolor.tutorialview;

import java.util.ArrayList;

public class TutorialAdapter {
    ArrayList<String> title;
    ArrayList<String> subtitle;
    ArrayList<Integer> image;
    ArrayList<Boolean> animated;

    public TutorialAdapter() {
        title = new ArrayList<>();
        subtitle = new ArrayList<>();
        image = new ArrayList<>();
        animated = new ArrayList<>();
    }

    public TutorialAdapter(ArrayList<String> titles, ArrayList<String> subtitles, ArrayList<Integer> images, ArrayList<Boolean> animations) {
        // Adopts the caller's lists without copying, so later changes to them show through; only
        // titles, subtitles and images are size-checked.
        if((titles.size() == subtitles.size()) && (subtitles.size() == images.size())) {
            title = titles;
            subtitle = subtitles;
            image = images;
            animated = animations;
        }
    }

    int getSize() {
        // The page count follows the title list.
        return title.size();
    }

    public void addFragment(String titleText, String subtitleText, Integer picture, boolean isAnimated) {
        title.add(titleText);
        subtitle.add(subtitleText);
        image.add(picture);
        animated.add(isAnimated);
    }

    String getTitle(int i) {
        if((i < title.size()) && (i >= 0)) {
            return title.get(i);
        }

        return null;
    }

    String getSubtitle(int i){
        if((i < subtitle.size()) && (i >= 0)) {
            return subtitle.get(i);
        }

        return null;
    }

    Integer getImage(int i){
        if((i < image.size()) && (i >= 0)) {
            return image.get(i);
        }
        // Fallback image value 0 for an index outside the list.
        return 0;
    }

    Boolean getAnimated(int i){
        if((i < animated.size()) && (i >= 0)) {
            return animated.get(i);
        }
        return false;
    }
}
